/*
 * Checks that the grid layout manager sizes its column count to the screen. On an extra-large
 * screen, a 2000-pixel-wide list gets 5 columns, and it still gets 5 after being detached and
 * reattached twice. On a normal screen, it keeps the 3 columns it was built with. The helper
 * builds a fresh activity each time and hosts the RecyclerView in a FrameLayout at a fixed size.
 * It then lets the main looper run and reads the span count back.
 */
package com.lorlavik.roro;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ColumnGridLayoutManagerTest extends AndroidHost {

    /**
     * Each call builds its own activity and manager, so the counts from separate calls never share
     * state.
     */
    static int columnsOfAView2000PxWide(int reattachments) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView view = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        final FrameLayout frame = new FrameLayout(activity);
        frame.addView(view, new FrameLayout.LayoutParams(2000, 100));
        activity.setContentView(frame);
        // The pending layout must run before the width can be read; the assertion makes sure the
        // frame really gave the list 2000 pixels.
        idle();
        assertEquals(2000, view.getWidth());
        // Each round removes the list and adds it back at the same 2000 by 100 size, then lets
        // layout run again before the span count is read.
        for (int i = 0; i < reattachments; i++) {
            frame.removeView(view);
            frame.addView(view, new FrameLayout.LayoutParams(2000, 100));
            idle();
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-xlarge-mdpi")
    public void largeScreenFitsColumnsToTheView() {
        assertEquals(5, columnsOfAView2000PxWide(0));
        assertEquals("the same after reattaching", 5, columnsOfAView2000PxWide(2));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void normalScreenKeepsTheColumns() {
        assertEquals(3, columnsOfAView2000PxWide(0));
    }
}
