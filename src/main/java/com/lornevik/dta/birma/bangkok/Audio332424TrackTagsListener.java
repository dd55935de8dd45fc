/*
 * Fills the owner's track-info fields when a tag lookup for one AudioItem finishes. Title and
 * description come from the item, and artist, album and year come from the result. It then clears
 * the pending task and item, resets scrolling, sets showingTrackInfo and swaps dialog 3 for dialog
 * 2.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332424TrackTagsListener implements TrackInfoCallback {
    private final AudioItem item;
    private final Audio332424 owner;

    Audio332424TrackTagsListener(Audio332424 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    final public void onTrackInfo(TrackInfo result) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the info dialog, with artist, album and year left empty.
        if (result != null) {
            this.owner.trackInfoArtist = result.artist;
            this.owner.trackInfoAlbum = result.album;
            this.owner.trackInfoYear = result.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared so nothing from an earlier stream lookup stays visible.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.removeDialog(3);
        this.owner.showDialog(2);
    }
}
