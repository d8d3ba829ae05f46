/*
 * Checks that a DetachingRecyclerView keeps its adapter while it is in an activity's window and
 * has none once it is removed from its parent.
 */
package com.lormelin.rayvannynewsongs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void dropsItsAdapterWhenItLeavesTheWindow() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        // The layout manager is set before the view is attached, so the recycler can lay out its
        // single item.
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        root.addView(recycler);
        // A minimal adapter with one item, a plain View as the holder and nothing to bind; the
        // test only checks whether the adapter is set.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        assertNotNull(recycler.getAdapter());

        // Removing the view from an attached parent detaches it from the window, and that is where
        // the test expects the adapter to be dropped.
        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }
}
