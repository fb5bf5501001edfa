package com.mivorio.dev804224.app974047;

final class Audio565483$16 implements MetadataTask.LoadListener {
    final Audio565483 this$0;
    final AudioItem item;
    Audio565483$16(Audio565483 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        Audio565483.fetchTrackInfo(this.this$0, this.item, info);
    }

    @Override
    public final void onError(String response, int result) {
        // Only results -3 and -1 keep the response text; other error codes leave lastBadHtml
        // unchanged.
        if (result == -3 || result == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
}
