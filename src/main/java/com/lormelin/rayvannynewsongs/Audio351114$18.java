package com.lormelin.rayvannynewsongs;

final class Audio351114$18 implements Runnable {
    final Audio351114 this$0;
    final AudioItem val$item;

    Audio351114$18(final Audio351114 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // Same result as a load with no metadata: only the item's title and description are filled
        // in. Note that saveState runs here before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.dismissNotification();
        this.this$0.saveState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoFormats();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
