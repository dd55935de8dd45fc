/*
 * Receives the results of an HtmlTrackInfoTask for one AudioItem. Metadata is passed on to the
 * owner's showTrackInfo together with that item, and errors may record the failing address in the
 * owner's lastBadUrl.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332424StreamInfoListener implements HtmlTrackInfoTask.Listener {
    private final AudioItem item;
    private final Audio332424 owner;

    Audio332424StreamInfoListener(Audio332424 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    final public void onMetadata(StreamMetadata metadata) {
        // The item kept at construction pairs the metadata with the track it was requested for.
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    final public void onError(String url, int result) {
        // Only an empty or unreadable status page keeps the stream's address; other codes are
        // ignored.
        switch (result) {
            case HtmlTrackInfoTask.ERROR_EMPTY:
            case HtmlTrackInfoTask.ERROR_PARSE:
                this.owner.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
