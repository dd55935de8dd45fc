package com.lornevik.dta.birma.bangkok;

final class Audio332426$17 implements TrackInfoCallback 
{
	final Audio332426 owner;
	final AudioItem item;
	
	Audio332426$17(final Audio332426 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Removes progress dialog 3 and opens edit dialog 2, seeded with the fetched track info.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		
		Audio332426.access$5100(owner);
		
		// Set up the dialog fields and show the dialog.
		owner.editTitle = item.title;
		
		if(trackInfo != null)
		{
			owner.editArtist = trackInfo.artist;
			owner.editAlbum = trackInfo.album;
			owner.editGenre = trackInfo.genre;
		}
		else
		{
			owner.editArtist = "";
			owner.editAlbum = "";
			owner.editGenre = "";
		}
		
		// The comment is always cleared; it is never taken from the track info.
		owner.editComment = "";
		owner.editDescription = item.description;
		
		Audio332426.access$4900(owner);
		owner.editingTrackInfo = true;
		Audio332426.access$5300(owner);
		owner.showDialog(2);
	}
}
