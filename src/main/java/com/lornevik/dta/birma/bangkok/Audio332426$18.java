package com.lornevik.dta.birma.bangkok;

final class Audio332426$18 implements Runnable
{
	final Audio332426 owner;
	final AudioItem item;
	
	Audio332426$18(final Audio332426 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio332426.access$5100(owner);
		
		// Set up the dialog fields and show the dialog.
		Audio332426.access$5300(owner);
		owner.editTitle = item.title;
		owner.editArtist = "";
		owner.editAlbum = "";
		owner.editGenre = "";
		owner.editComment = "";
		owner.editDescription = item.description;
		Audio332426.access$4900(owner);
		owner.editingTrackInfo = true;
		owner.showDialog(2);
	}
}
