package com.lormelin.rayvannynewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: the screens' calls run and no ad
 * is shown.
 */
public class AdHelper {

    /** Would load a banner into the layout; leaves it empty. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would resume the ads after the screen comes back. */
    public static void resume() {
    }
}
