/*
 * Grid layout manager that, on large screens, picks a span count whose columns come closest to the
 * width one column would have if the whole screen were split into the constructor's span count.
 * The span is computed when the manager is attached to a RecyclerView. If that view has no width
 * yet, a one-shot global layout listener recomputes the span after layout. Off large screens, or
 * while detached, the constructor's count is used.
 */
package com.lorlavik.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Held weakly and reset to an empty reference on detach, so computeSpanCount falls back to the
     * default whenever no view is attached.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    protected int spanCount;
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }


    /**
     * Returns the default when detached, when the view has zero width (after queueing a
     * WidthLayoutListener that calls back here), or when the screen is not large; otherwise it
     * returns the result of the closest-width search below.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        final RecyclerView view = recyclerView.get();
        if(view == null) {
            return defaultSpanCount;
        } else if(view.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known.
            view.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new WidthLayoutListener(view));
            return defaultSpanCount;

        } else {
            final Context context = view.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                final int viewWidth = view.getWidth();
                final int screenWidth = DisplayUtils.getScreenWidth(context);
                // Reference column width: the full screen width split into the default span count,
                // in integer division.
                final int columnWidth = screenWidth / defaultSpanCount;
                // Pick the span count whose column width is closest to the reference width.
                int spanCount = defaultSpanCount;
                int minDelta = Integer.MAX_VALUE;
                int lastDelta = Integer.MAX_VALUE;
                // Tries at most nine spans, from the default up to the default plus eight, and
                // stops early once a delta that is not a new minimum exceeds the previous one.
                // Example: a screen of 1200, default 3 and a view of 1600 give a reference of 400;
                // span 3 gives 533 (delta 133), span 4 gives 400 (delta 0), and span 5 gives 320
                // (delta 80, above the last), so the loop stops and returns 4.
                for (int i = 0, span = defaultSpanCount; i < 9; ++i, ++span) {
                    final int candidateWidth = viewWidth / span;
                    final int delta = Math.abs(candidateWidth - columnWidth);
                    if (delta < minDelta) {
                        minDelta = delta;
                        spanCount = span;
                    } else if (delta > lastDelta) {
                        break;
                    }
                    lastDelta = delta;
                }
                return spanCount;

            } else {
                return defaultSpanCount;

            }
        }
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The view must be stored before computing, since computeSpanCount reads it back through
        // this reference.
        recyclerView = new WeakReference<>(view);
        // The span count given to the constructor is the default, so a reattach gives the same
        // count.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerView = new WeakReference<>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    /**
     * One-shot listener queued by computeSpanCount while the view's width is still zero.
     */
    protected final class WidthLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public WidthLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself first so it runs only once; the removal method was renamed at Jelly
            // Bean, hence the version check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final GridLayoutManager layoutManager =
                    (GridLayoutManager) recyclerView.getLayoutManager();
            // Applies the span through the view's current layout manager, which must be a
            // GridLayoutManager for the cast to succeed.
            layoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }

    }

}
