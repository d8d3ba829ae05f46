/*
 * Runs every AudioScreenTests case against the Audio351163 screen, under Robolectric's simulated
 * Android runtime.
 */
package com.lormelin.rayvannynewsongs;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio351163Test extends AudioScreenTests<Audio351163> {
    public Audio351163Test() {
        super(Audio351163.class);
    }
}
