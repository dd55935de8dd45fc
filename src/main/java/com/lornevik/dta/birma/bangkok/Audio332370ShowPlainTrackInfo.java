/*
 * Runnable that fills Audio332370's track-info fields from the AudioItem alone, setting title and
 * description, clearing artist, album, year and shoutcast, and resetting the scroll before it
 * shows dialog 2.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332370ShowPlainTrackInfo implements Runnable
{
	final Audio332370 audio;
	final AudioItem audioItem;

	Audio332370ShowPlainTrackInfo(Audio332370 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Clearing the task and the item leaves no pending track lookup on the activity.
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		this.audio.removeDialog(3);
		this.audio.trackInfoTitle = this.audioItem.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
