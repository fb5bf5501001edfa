package com.mivorio.dev804224.app974047;

final class Audio565483$18 implements Runnable {
    final Audio565483 this$0;
    final AudioItem item;
    Audio565483$18(Audio565483 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio565483.resetTrackInfo(this.this$0);
        // Here the dialog is prepared before the fields are filled, whereas the callback path
        // fills them first; the order affects what prepareTrackInfoDialog sees.
        Audio565483.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio565483.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
