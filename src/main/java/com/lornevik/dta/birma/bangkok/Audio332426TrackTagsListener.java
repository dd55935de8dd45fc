package com.lornevik.dta.birma.bangkok;

final class Audio332426TrackTagsListener implements TrackInfoCallback 
{
	final Audio332426 owner;
	final AudioItem item;
	
	Audio332426TrackTagsListener(final Audio332426 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Removes progress dialog 3 and opens dialog 2 with the fetched track info.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		
		// Clearing infoLoader and infoItem marks the lookup as finished.
		owner.infoLoader = null;
		owner.infoItem = null;
		
		// Set up the dialog fields and show the dialog.
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year blank.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// The comment is always cleared; it is never taken from the track info.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// New text starts at the top, not at the previous offset.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.removeDialog(3);
		owner.showDialog(2);
	}
}
