/*
 * Runnable that removes dialog 3 on Audio332370 and shows a long toast saying the track info could
 * not be read.
 */
package com.lornevik.dta.birma.bangkok;

import android.widget.Toast;

final class Audio332370ShowTrackInfoError implements Runnable
{
	final Audio332370 audio;

	Audio332370ShowTrackInfoError(Audio332370 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
