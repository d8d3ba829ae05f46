package com.lormelin.rayvannynewsongs;

import android.widget.Toast;

final class Audio351114$19 implements Runnable {
    final Audio351114 this$0;

    Audio351114$19(final Audio351114 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
