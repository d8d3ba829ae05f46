/*
 * A RecyclerView that behaves like the base class except that, once it leaves the window, it lets
 * go of its adapter.
 */
package com.lormelin.rayvannynewsongs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The base teardown runs first, then the adapter is swapped out with existing views
        // removed and recycled, so a detached view keeps no adapter or item views.
        super.onDetachedFromWindow();
        // clear adapter when detached
        swapAdapter(null, true);
    }

}
