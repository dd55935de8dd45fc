/*
 * Runnable that closes progress dialog 3, clears the owner's pending info-loader state, and opens
 * dialog 2 showing only the item's title and description, with artist, album, year and stream
 * fields left blank.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332426ShowPlainTrackInfo implements Runnable
{
	final Audio332426 owner;
	final AudioItem item;
	
	Audio332426ShowPlainTrackInfo(final Audio332426 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.infoLoader = null;
		owner.infoItem = null;
		
		// Set up the dialog fields and show the dialog.
		owner.removeDialog(3);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
