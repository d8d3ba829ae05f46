/*
 * Reads colours and theme resources from themes. The public methods either resolve an attribute or
 * build a theme, and every colour read goes through themeColor, which fetches one attribute and
 * returns 0 when the theme gives none.
 */
package com.lormelin.rayvannynewsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the app's themes.
 */
public class ThemeUtils {

    /** The theme resource an attribute of the context's theme names, or 0. */
    public static int getThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed to the final resource; an
        // attribute that does not resolve gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme getTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Builds a fresh theme from the app's resources, so the styles of the context's own theme
        // are not applied.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The primary text colour of a theme. */
    public static int getThemeColor(Resources.Theme theme) {
        return themeColor(theme, android.R.attr.textColorPrimary);
    }

    /** A colour half way between the given one and the theme's secondary text colour. */
    public static int blendThemeColor(Resources.Theme theme, int color) {
        int other = themeColor(theme, android.R.attr.textColorSecondary);
        // Each channel, alpha included, is the integer mean, e.g. red 255 and red 0 give 127.
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2, (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2, (Color.blue(color) + Color.blue(other)) / 2);
    }

    /** The colour an attribute of the context's theme gives, or 0. */
    public static int resolveColor(Context context, int attr) {
        return themeColor(context.getTheme(), attr);
    }

    private static int themeColor(Resources.Theme theme, int attr) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, 0);
        } finally {
            // Recycled in finally, so the array is returned even when getColor throws.
            values.recycle();
        }
    }
}
