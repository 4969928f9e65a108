/*
 * Grid layout manager that picks its column count from the RecyclerView's width once the manager
 * is attached. The count last given to setSpanCount is kept as a base. On attach, or after the
 * first layout when the width is still zero, computeSpanCount derives a count from that base and
 * hands it to the superclass only. The view is held weakly and dropped on detach.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so a detached view can be collected; computeSpanCount returns the base count when the
     * reference is empty.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The view must be stored first, because computeSpanCount reads it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Also makes the count the base for the next computeSpanCount. A computed count goes to the
     * superclass alone, so attaching again starts from the same base.
     */
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * On large screens the aim is columns as wide as the portrait width divided by the base count.
     * Example: a portrait width of 1200 and a base of 3 give 400. With a width of 1920, counts 3,
     * 4 and 5 give 640, 480 and 384, with diffs of 240, 80 and 16. Count 6 gives 320, a diff of
     * 80, which is above the last diff, so the loop stops and 5 is returned.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        int width = recyclerView.getWidth();
        if (width == 0) {
            // Not laid out yet: recompute once the layout is known
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            // The listener runs after the next layout and recomputes from the base count then.
            vto.addOnGlobalLayoutListener(new SpanLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int portraitScreenWidth = ScreenUtils.getPortraitScreenWidth(context);
            int desiredWidth = portraitScreenWidth / spanCount;
            int bestSpanCount = spanCount;
            int minDiff = Integer.MAX_VALUE;
            int prevDiff = Integer.MAX_VALUE;
            // Pick the span count whose column width comes closest to the desired width
            for (int increment=0; increment<9; increment++) {
                int newSpanCount = spanCount + increment;
                int newWidth = width/newSpanCount;
                int diff = Math.abs(newWidth - desiredWidth);
                if (diff < minDiff) {
                    bestSpanCount = newSpanCount;
                    minDiff = diff;
                } else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return bestSpanCount;
        }

        // Off large screens every diff here is zero, so the first pass keeps the base and the base
        // count is returned.
        int desiredWidth = width;
        int bestSpanCount = spanCount;
        int minDiff = Integer.MAX_VALUE;
        int prevDiff = Integer.MAX_VALUE;
        for (int increment=0; increment<10; increment++) {
            int newSpanCount = spanCount + increment;
            int newWidth = desiredWidth;
            int diff = Math.abs(newWidth - desiredWidth);
            if (diff < minDiff) {
                bestSpanCount = newSpanCount;
                minDiff = diff;
            } else if (diff > prevDiff) {
                break;
            }
            prevDiff = diff;
        }
        return bestSpanCount;
    }

    protected final class SpanLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed first so it handles a single layout pass; below Jelly
                // Bean only the older method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the superclass setter so that the base spanCount stays unchanged.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
