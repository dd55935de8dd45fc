package com.lornevik.dta.birma.bangkok;

/**
 * Receives the metadata for one item and hands it back to the activity.
 */
final class Audio332420StreamInfoListener
implements HtmlTrackInfoTask.Listener {
    final Audio332420 audio;
    final AudioItem item;

    Audio332420StreamInfoListener(Audio332420 audio332420, AudioItem audioItem) {
        this.audio = audio332420;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only errors -1 and -3 keep the returned HTML; other codes are ignored.
        if (!((errorCode != -3) && (errorCode != -1)))
            this.audio.lastBadHtml = html;
    }
}
