package com.lormelin.rayvannynewsongs;

final class Audio351114$17 implements MetadataTaskListener {
    final Audio351114 this$0;
    final AudioItem val$item;

    Audio351114$17(final Audio351114 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onFinished(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never open together.
        this.this$0.removeDialog(3);
        this.this$0.dismissNotification();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Null metadata leaves artist, album and year as empty strings, not null.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoFormats();
        // The flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.saveState();
        this.this$0.showDialog(2);
    }
}
