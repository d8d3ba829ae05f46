package com.lormelin.rayvannynewsongs;

import android.widget.Toast;

final class Audio351163$19
    implements Runnable
{

    Audio351163$19(Audio351163 audio351163)
    {
        outer = audio351163;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio351163 outer;
}
