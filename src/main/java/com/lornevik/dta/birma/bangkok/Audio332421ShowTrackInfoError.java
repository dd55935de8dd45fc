/*
 * Closes dialog 3 on the owner and shows a long toast with the unable-to-get-track-info message.
 */
package com.lornevik.dta.birma.bangkok;

import android.widget.Toast;

final class Audio332421ShowTrackInfoError
implements Runnable {
    final Audio332421 outer;

    Audio332421ShowTrackInfoError(Audio332421 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
