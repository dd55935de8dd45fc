package com.lornevik.dta.birma.bangkok;

final class Audio332421$17
implements TrackInfoCallback {
    final Audio332421 outer;
    final AudioItem item;

    Audio332421$17(Audio332421 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the track details.
        this.outer.removeDialog(3);
        Audio332421.access$5100(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left empty.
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
        Audio332421.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        Audio332421.access$5300(this.outer);
        this.outer.showDialog(2);
    }
}
