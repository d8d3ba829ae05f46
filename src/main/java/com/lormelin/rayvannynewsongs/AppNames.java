/*
 * Gives the screens the app's label as a resource id, taken from the application info, and turns a
 * string resource id into its text.
 */
package com.lormelin.rayvannynewsongs;

import android.content.Context;

/** The app's name, as the screens share it. */
public class AppNames {

    /** The resource of the app's label. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Reads any string resource, not only the label.
     */
    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
