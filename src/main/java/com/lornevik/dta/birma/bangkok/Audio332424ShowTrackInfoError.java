/*
 * Removes dialog 3 on the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.lornevik.dta.birma.bangkok;

import android.widget.Toast;

final class Audio332424ShowTrackInfoError implements Runnable {
    private final Audio332424 owner;

    Audio332424ShowTrackInfoError(Audio332424 owner) {
        this.owner = owner;
    }

    @Override
    final public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
