package com.mivorio.dev804224.app974047;

final class Audio565483$17 implements TrackInfoCallback {
    final Audio565483 this$0;
    final AudioItem item;
    Audio565483$17(Audio565483 activity, AudioItem item) {
        this.this$0 = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before showing dialog 2.
        this.this$0.removeDialog(3);
        Audio565483.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with blank artist, album and year fields.
        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared because this path shows stored track details rather than stream metadata.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio565483.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio565483.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
