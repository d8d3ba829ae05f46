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
        // in. Note that access$5500 runs here before the fields are set.
        this.this$0.removeDialog(3);
        Audio351114.access$5300(this.this$0);
        Audio351114.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio351114.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
