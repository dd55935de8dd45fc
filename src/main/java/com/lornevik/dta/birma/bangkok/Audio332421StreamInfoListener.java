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
        this.outer.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        // Codes -1 and -3 record the bad HTML; every other code is ignored. Case -1 falls through
        // to the same store.
        switch (n) {
            default: {
                return;
            }
            case -3: {
                break;
            }
            case -1: 
        }
        this.outer.lastBadHtml = string;
    }
}
