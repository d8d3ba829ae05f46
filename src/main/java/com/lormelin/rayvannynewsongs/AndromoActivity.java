/*
 * Sets up every screen of the app in onCreate: the screen's own layout first, then the toolbar,
 * hidden or given an up arrow, then an optional status bar colour, then a posted call to
 * onDelayedAdLoad. The subclass answers a fixed set of abstract questions (layout, toolbar,
 * parents, colours), and onPostCreate hands it the toolbar colours taken from the theme. The up
 * arrow just finishes the screen, and ParentChecker decides whether a parent screen exists by
 * loading class names.
 */
package com.lormelin.rayvannynewsongs;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: lays out the screen, sets up its toolbar (the theme's action bar)
 * and the up arrow to a parent screen, and tells the screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Lays out the screen with setContentView(int). */
    protected abstract void setContentView();

    /**
     * False hides the toolbar in onCreate; true keeps it and lets isDetailActivity and
     * isParentReachable decide the up arrow.
     */
    protected abstract boolean isToolbarEnabled();

    /** The class names of the screens this one may go up to. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the status bar takes the theme's dark primary colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen always goes up to its parent. */
    protected abstract boolean isDetailActivity();

    /**
     * Asked only when the toolbar is shown and the screen is not a detail screen, because the ||
     * on the up-arrow line stops early.
     */
    protected abstract boolean isParentReachable();

    /** Told the toolbar's background and text colours, -1 where there is none. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before getSupportActionBar, since the toolbar is only there once
        // the screen's views are installed.
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (!isToolbarEnabled()) {
                toolbar.hide();
            } else {
                // The up arrow shows when either answer is true, so a detail screen gets it even
                // with no reachable parent.
                toolbar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        // Window.setStatusBarColor exists only from Lollipop on, so older devices keep the theme's
        // own status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // Posting to the decor view runs the ad load after onCreate and the rest of the start-up
        // work already queued; the isFinishing check skips it when the screen ended meanwhile.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** The screen has its views by now: it is told the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A theme without toolbar_theme gives 0 here, and the text colour is then passed as -1.
        int theme = ThemeUtils.getThemeRes(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                theme != 0 ? ThemeUtils.getThemeColor(ThemeUtils.getTheme(this, theme)) : -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Loads the screen's ads once it shows. */
    public void onDelayedAdLoad() {
    }

    /** Ends the screen's own options menu; the screens pass false. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up ends this screen instead of starting the parent, so the user lands on whatever screen
        // is under it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen has a parent to go up to. */
    static class ParentChecker {
        /** True when one of the screen's parent classes is in the app; the style is the screens' look. */
        boolean checkParent(AndromoActivity activity, String style) {
            // The first name that loads returns true; an empty array, or names that all fail to
            // load, give false.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }
}
