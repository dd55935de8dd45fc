/*
 * A Runnable that closes the waiting dialog and clears the pending track-info task and item on
 * Audio332420. It then opens the track-info dialog with only the item's title and description,
 * leaving artist, album, year and shoutcast blank.
 */
package com.lornevik.dta.birma.bangkok;

/**
 * Fallback that opens dialog 2 with only the title and description, all other fields blank.
 */
final class Audio332420ShowPlainTrackInfo
implements Runnable {
    final Audio332420 audio;
    final AudioItem item;

    Audio332420ShowPlainTrackInfo(Audio332420 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio332420.dialogWaitingForInfo);
        // Clearing the task and item marks that no track-info request is pending any longer.
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.removeDialog(Audio332420.dialogWaitingForInfo);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Resetting the scroll makes the dialog open at the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio332420.dialogTrackInfo);
    }
}
