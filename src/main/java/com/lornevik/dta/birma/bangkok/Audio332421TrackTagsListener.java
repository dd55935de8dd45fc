/*
 * Receives tag info for one audio item and fills the owner's track-info fields: title and
 * description come from the item, while artist, album and year come from the result. It clears the
 * pending request state, resets the scroll position and replaces dialog 3 with dialog 2.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332421TrackTagsListener
implements TrackInfoCallback {
    final Audio332421 outer;
    final AudioItem item;

    Audio332421TrackTagsListener(Audio332421 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.gettingTrackItem = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, giving the same fields as the plain
        // track-info display.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.removeDialog(3);
        this.outer.showDialog(2);
    }
}
