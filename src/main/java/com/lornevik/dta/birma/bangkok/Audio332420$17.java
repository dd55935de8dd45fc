package com.lornevik.dta.birma.bangkok;

final class Audio332420$17
implements TrackInfoCallback {
    final Audio332420 audio;
    final AudioItem item;

    Audio332420$17(Audio332420 audio332420, AudioItem audioItem) {
        this.audio = audio332420;
        this.item = audioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2 populated from the lookup result.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio332420.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        // With no track info the fields are blanked so values from an earlier track are not shown.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        Audio332420.access$4900(this.audio);
        this.audio.showTrackInfo = true;
        Audio332420.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
