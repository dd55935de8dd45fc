/*
 * Fills the owner's track-info fields from the item's own title and description alone, leaving
 * artist, album, year and stream fields empty. It clears the pending request state, then replaces
 * dialog 3 with dialog 2.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332421ShowPlainTrackInfo
implements Runnable {
    final Audio332421 outer;
    final AudioItem item;

    Audio332421ShowPlainTrackInfo(Audio332421 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.gettingTrackItem = null;
        this.outer.removeDialog(3);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // The flag is set before showDialog so the dialog is built from the fields already
        // assigned.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
