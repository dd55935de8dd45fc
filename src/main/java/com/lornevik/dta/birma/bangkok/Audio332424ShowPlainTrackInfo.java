/*
 * Fills the owner's track-info fields from the AudioItem alone when no richer metadata is used. It
 * takes title and description from the item, empties artist, album, year and shoutcast, then
 * removes dialog 3 and shows dialog 2.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332424ShowPlainTrackInfo implements Runnable {
    private final AudioItem item;
    private final Audio332424 owner;

    Audio332424ShowPlainTrackInfo(Audio332424 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    final public void run() {
        this.owner.removeDialog(3);
        // Clearing these marks that no track-info lookup is outstanding.
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.removeDialog(3);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll position is reset so the new text starts at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
