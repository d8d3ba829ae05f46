/*
 * Starts one screen in the harness, prints its title and every list row, then destroys it. The
 * screen class is looked up by simple name in this package, with Audio351141 as the default.
 */
package com.lormelin.rayvannynewsongs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen under Robolectric and prints what it shows:
 * mvn test -Dtest=StartScreen -Dscreen=Audio351141 (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws ClassNotFoundException {
        // The -Dscreen system property chooses the screen, for example Audio351163.
        String name = System.getProperty("screen", "Audio351141");
        Class<? extends Activity> screen = Class.forName(StartScreen.class.getPackage().getName() + "." + name)
                .asSubclass(Activity.class);
        ScreenHarness<? extends Activity> harness = new ScreenHarness<>(screen);
        Activity activity = harness.start(null);
        System.out.println(activity.getTitle());
        for (String row : harness.rows()) {
            System.out.println("  " + row);
        }
        // Stops the activity and the audio service it is bound to.
        harness.destroy();
    }
}
