package com.lornevik.dta.birma.bangkok;

final class Audio332424StreamInfoListener implements HtmlTrackInfoTask.Listener {
    private final AudioItem item;
    private final Audio332424 owner;

    Audio332424StreamInfoListener(Audio332424 audio332424, AudioItem audioItem) {
        this.owner = audio332424;
        this.item = audioItem;
    }

    @Override
    final public void onMetadata(StreamMetadata metadata) {
        this.owner.showTrackInfo(this.item, metadata);
    }

    @Override
    final public void onError(String error, int result) {
        // Only results -3 and -1 keep the error text; other codes are ignored.
        switch (result) {
            case -3:
            case -1:
                // Falls through to an empty default on purpose.
                this.owner.lastHtml = error;
            default:
        }
    }
}
