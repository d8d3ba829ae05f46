package com.lormelin.rayvannynewsongs;

final class Audio351114$16 implements StreamMetadataTask.DataListener {
    final Audio351114 this$0;
    final AudioItem val$item;
    
    Audio351114$16(final Audio351114 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onStatus(final String s, final int n) {
        // Only statuses -3 and -1 keep their text in lastBadHtml. All other statuses are ignored.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = s;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata2) {
        // Track info is passed on with the item this listener was created for.
        this.this$0.handleTrackData(this.val$item, trackMetadata2);
    }
}
