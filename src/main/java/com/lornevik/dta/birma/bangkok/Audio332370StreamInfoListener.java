package com.lornevik.dta.birma.bangkok;

/**
 * Ties one item to a status-page lookup: metadata goes to the activity with that item, and some
 * failures record the stream's address.
 */
final class Audio332370StreamInfoListener implements HtmlTrackInfoTask.Listener
{
	final Audio332370 audio;
	final AudioItem audioItem;

	/**
	 * The item is fixed here, so late metadata still goes with the item the lookup began for.
	 */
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
	public final void onError(final String url, int code)
	{
		switch (code) {
		// An empty or unreadable status page keeps the stream's address, so it is not fetched
		// again at once; a failed fetch and other codes are ignored.
		case HtmlTrackInfoTask.ERROR_EMPTY:
		case HtmlTrackInfoTask.ERROR_PARSE:
			this.audio.lastBadUrl = url;
			break;
		case HtmlTrackInfoTask.ERROR_FETCH:
		default:
			break;
		}
	}
}
