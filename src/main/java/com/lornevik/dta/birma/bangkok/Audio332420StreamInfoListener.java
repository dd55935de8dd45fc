package com.lornevik.dta.birma.bangkok;

/**
 * Receives the metadata for one item and hands it back to the activity.
 */
final class Audio332420StreamInfoListener
implements HtmlTrackInfoTask.Listener {
    final Audio332420 audio;
    final AudioItem item;

    /**
     * The item is fixed here, so late metadata still goes with the item the lookup began for.
     */
    Audio332420StreamInfoListener(Audio332420 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only an empty or unreadable status page keeps the stream's address; other codes are
        // ignored.
        if (errorCode == HtmlTrackInfoTask.ERROR_EMPTY || errorCode == HtmlTrackInfoTask.ERROR_PARSE)
            this.audio.lastBadUrl = url;
    }
}
