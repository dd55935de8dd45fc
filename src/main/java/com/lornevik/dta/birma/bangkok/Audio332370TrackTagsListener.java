/*
 * Callback that copies track tags into Audio332370's track-info fields, removes dialog 3 and shows
 * dialog 2; the title and description come from the AudioItem.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332370TrackTagsListener implements TrackInfoCallback
{
	final Audio332370 audio;
	final AudioItem audioItem;

	Audio332370TrackTagsListener(Audio332370 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		this.audio.trackInfoTitle = this.audioItem.title;
		// A null result still shows the dialog, with artist, album and year as empty strings
		// rather than null.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.removeDialog(3);
		this.audio.showDialog(2);
	}
}
