/*
 * Sizes a RecyclerView grid by picking the column count whose cell width best matches a reference
 * width from DisplayUtils, when DisplayUtils enables adaptive columns. setSpanCount stores the
 * base count. On attach, the manager records its view and applies an adapted count without
 * changing that base. If the view has no width yet, a one-shot layout listener repeats the
 * calculation after layout.
 */
package com.oblavan.ahmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Cleared on detach; while it is empty, computeSpanCount returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Base count that each adaptation starts from, as opposed to the count actually applied to the
     * grid.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Starts from the count last given to setSpanCount; the adapted value is not stored as
        // the base for the next pass.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns start unchanged when there is no view, no width, or adaptive columns are off.
     * Otherwise it scans upward from start, so the result is never below start. Example: width
     * 1080, reference 720 and start 2 give a preferred width of 360; 2 columns miss it by 180, 3
     * by 0 and 4 by 90, so the scan stops and returns 3.
     */
    protected final int computeSpanCount(int start) {
        int span = start;

        RecyclerView view = recyclerViewRef.get();

        if (view == null) {
            return span;
        }

        if (view.getWidth() == 0) {
            // Not laid out yet; recompute once the view has a width.
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new GlobalLayoutListener(view)
            );

            return(span);
        }

        Context ctx = view.getContext();

        if (DisplayUtils.useAdaptiveColumns(ctx)) {
            int orientationWidth = view.getWidth();

            int perfectWidth = DisplayUtils.getReferenceWidth(ctx) / span;
            int lastDiff = Integer.MAX_VALUE;
            int recommendedSpan = span;

            // Try up to nine column counts and keep the one whose cell width is closest to the preferred width.
            for (int i = span; i < span + 9; i++) {
                int cellWidth = orientationWidth / i;

                int diff = Math.abs(cellWidth - perfectWidth);

                if (diff < lastDiff) {
                    recommendedSpan = i;
                    lastDiff = diff;
                } else if (diff > lastDiff) {
                    break;
                }
            }

            span = recommendedSpan;
        }

        return(span);
    }

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Removing the listener first makes it run only once; releases before Jelly Bean have
            // only the deprecated removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager manager = ((GridLayoutManager) recyclerView.getLayoutManager());

            // When the manager is this class, its setSpanCount overwrites the base with the
            // adapted count, so the base is saved here and restored afterwards.
            int start = spanCount;
            manager.setSpanCount(computeSpanCount(start));
            spanCount = start;
        }
    }
}
