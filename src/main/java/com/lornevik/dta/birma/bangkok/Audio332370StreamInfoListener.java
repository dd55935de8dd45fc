package com.lornevik.dta.birma.bangkok;

final class Audio332370StreamInfoListener implements HtmlTrackInfoTask.Listener
{
	final Audio332370 audio;
	final AudioItem audioItem;

	Audio332370StreamInfoListener(Audio332370 audio, AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata)
	{
		// Parsed stream metadata is passed straight to the activity for the given item.
		this.audio.showTrackInfo(this.audioItem, metadata);
	}

	@Override
	public final void onError(final String html, int code)
	{
		switch (code) {
		// Codes -3 and -1 (an empty or unreadable status page) keep the stream's address, so it
		// is not fetched again at once; -2 (a failed fetch) and others are ignored.
		case -3:
		case -1:
			this.audio.lastBadHtml = html;
			break;
		case -2:
		default:
			break;
		}
	}
}
