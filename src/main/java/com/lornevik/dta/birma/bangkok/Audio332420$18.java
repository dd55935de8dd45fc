package com.lornevik.dta.birma.bangkok;

/**
 * Fallback that opens dialog 2 with only the title and URL, all other fields blank.
 */
final class Audio332420$18
implements Runnable {
    final Audio332420 audio;
    final AudioItem item;

    Audio332420$18(Audio332420 audio332420, AudioItem audioItem) {
        this.audio = audio332420;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio332420.access$5100(this.audio);
        Audio332420.access$5300(this.audio);
        // Every field is reset before display so nothing from the previous track carries over.
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoUrl = this.item.url;
        Audio332420.access$4900(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}
