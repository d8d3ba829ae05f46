/*
 * Runs every AudioScreenTests case against the Audio351155 screen, under Robolectric's simulated
 * Android runtime.
 */
package com.lormelin.rayvannynewsongs;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio351155Test extends AudioScreenTests<Audio351155> {
    public Audio351155Test() {
        super(Audio351155.class);
    }
}
