/*
 * Runs every AudioScreenTests case against the Audio351141 screen, under Robolectric's simulated
 * Android runtime.
 */
package com.lormelin.rayvannynewsongs;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio351141Test extends AudioScreenTests<Audio351141> {
    public Audio351141Test() {
        super(Audio351141.class);
    }
}
