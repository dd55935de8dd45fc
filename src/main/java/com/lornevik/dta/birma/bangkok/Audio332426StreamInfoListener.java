package com.lornevik.dta.birma.bangkok;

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
	public final void onError(final String trackInfoDownloadError, final int error) 
	{
		// Only error codes -3 and -1 record the message; other codes are ignored.
		if(error == -3 || error == -1)
		{
			owner.lastBadUrl = trackInfoDownloadError;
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
