/*
 * A Runnable that closes the waiting dialog and shows the unable_to_get_track_info text as a long
 * toast. It leaves the track-info fields and pending task unchanged.
 */
package com.lornevik.dta.birma.bangkok;

import android.widget.Toast;

final class Audio332420ShowTrackInfoError
implements Runnable {
    final Audio332420 audio;

    Audio332420ShowTrackInfoError(Audio332420 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio332420.dialogWaitingForInfo);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
