/*
 * Builds the Glide instance for the test application and reads its decode format, expecting
 * PREFER_ARGB_8888.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideTakesTheModuleFromTheManifestAndPrefersArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getDecodeFormat isn't public, so it is reached by reflection; if it is renamed,
        // getDeclaredMethod throws and the test fails.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
    }
}
