/*
 * Robolectric tests of AspectRatioImageView measurement with a 200 by 100 bitmap and an exact 300
 * by 300 spec. One test checks that the height follows the drawable's ratio; the other checks that
 * a target view id no ancestor carries leaves the width uncapped.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void measuresItselfToItsDrawablesRatio() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "3").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);

        assertEquals(300, view.getMeasuredWidth());
        // A 2:1 drawable at width 300 gives a height of 300 / 2 = 150, even though the height spec
        // was also exactly 300.
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aTargetThatNoAncestorCarriesLeavesTheSizeUncapped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "3")
                .addAttribute(R.attr.targetViewId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // As the content view, the view gets ancestors to search; none of them has the id
        // recycler, so widthRatio 0.5 is not applied and the width stays 300.
        activity.setContentView(view);

        int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        view.measure(spec, spec);

        assertEquals(300, view.getMeasuredWidth());
    }
}
