/*
 * A callback that receives a TrackInfo for one AudioItem. It closes the waiting dialog, clears the
 * pending task, fills Audio332420's track-info fields from the tags and the item, and opens the
 * track-info dialog scrolled to the top.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332420TrackTagsListener
implements TrackInfoCallback {
    final Audio332420 audio;
    final AudioItem item;

    Audio332420TrackTagsListener(Audio332420 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(Audio332420.dialogWaitingForInfo);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null trackInfo gives blank artist, album and year, the same result as the plain
        // fallback. The shoutcast field is always blank on this path.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.removeDialog(Audio332420.dialogWaitingForInfo);
        this.audio.showDialog(Audio332420.dialogTrackInfo);
    }
}
