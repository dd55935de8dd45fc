package com.lornevik.dta.birma.bangkok;

final class Audio332370$18 implements Runnable
{
	final Audio332370 audio;
	final AudioItem audioItem;

	Audio332370$18(Audio332370 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Audio332370.access$5100(this.audio);
		Audio332370.access$5300(this.audio);
		// Order differs from the lookup callback: access$5300 runs before the fields are set here.
		this.audio.trackInfoTitle = this.audioItem.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		Audio332370.access$4900(this.audio);
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
