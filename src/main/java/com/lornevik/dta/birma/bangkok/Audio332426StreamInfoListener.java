package com.lornevik.dta.birma.bangkok;

/**
 * Hands metadata for one item to the owner, and records the stream's address on some failures.
 */
final class Audio332426StreamInfoListener implements HtmlTrackInfoTask.Listener 
{
	final Audio332426 owner;
	final AudioItem item;
	
	Audio332426StreamInfoListener(Audio332426 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(final String url, final int error) 
	{
		// Only an empty or unreadable status page records the stream's address; other codes are
		// ignored.
		if(error == HtmlTrackInfoTask.ERROR_EMPTY || error == HtmlTrackInfoTask.ERROR_PARSE)
		{
			owner.lastBadUrl = url;
		}
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) 
	{
		// Received metadata is passed to the owner together with the item this listener was
		// created for.
		owner.showTrackInfo(item, metadata);
	}
}
