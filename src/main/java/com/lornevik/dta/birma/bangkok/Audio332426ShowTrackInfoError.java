/*
 * Runnable that closes progress dialog 3 on the owner and shows a long toast saying track info
 * could not be fetched.
 */
package com.lornevik.dta.birma.bangkok;

import android.widget.Toast;

final class Audio332426ShowTrackInfoError implements Runnable
{
	final Audio332426 owner;
	
	Audio332426ShowTrackInfoError(final Audio332426 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
