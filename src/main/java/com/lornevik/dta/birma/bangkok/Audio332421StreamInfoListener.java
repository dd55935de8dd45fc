/*
 * Handles HtmlTrackInfoTask results for one audio item. Metadata goes with the item to the owner's
 * showTrackInfo. Errors only store the failing address for two codes; this listener neither closes
 * dialogs nor shows anything on error.
 */
package com.lornevik.dta.birma.bangkok;

final class Audio332421StreamInfoListener
implements HtmlTrackInfoTask.Listener {
    final Audio332421 outer;
    final AudioItem item;

    Audio332421StreamInfoListener(Audio332421 audio, AudioItem audioItem) {
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamMetadata) {
        // The item is kept here because the callback receives only the metadata.
        this.outer.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // An empty or unreadable status page records the stream's address; every other code is
        // ignored.
        switch (code) {
            case HtmlTrackInfoTask.ERROR_EMPTY:
            case HtmlTrackInfoTask.ERROR_PARSE:
                this.outer.lastBadUrl = url;
                break;
            default:
                break;
        }
    }
}
