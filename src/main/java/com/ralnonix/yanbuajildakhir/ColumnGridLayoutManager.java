package com.ralnonix.yanbuajildakhir;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * ColumnGridLayoutManager is a GridLayoutManager that, when column adjustment
 * is enabled, replaces the given span count by the span count (from the given
 * one up to eight more) whose column width comes closest to a desired column
 * width derived from the given span count. If the RecyclerView is not measured
 * yet, the span count is recomputed on the next global layout.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive. An empty reference makes
     * computeSpanCount return its input.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Constructs new ColumnGridLayoutManager
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * The result is never below spanCount. spanCount must be positive, because desiredSize divides
     * by it.
     */
    protected final int computeSpanCount(int spanCount) {
        int result = spanCount;

        RecyclerView v = recyclerRef.get();
        if (v == null) return spanCount;

        if (v.getWidth() == 0) {
            // If not measured, use a layout-change listener to compute the column count
            v.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(v));
            return spanCount;
        } else {
            Context c = v.getContext();
            if (ResourceUtils.isColumnAdjustmentEnabled(c)) {
                // Tries spanCount up to spanCount + 8.
                int toleranceRange = 9;
                int width = v.getWidth();
                // For example, a desired grid width of 1200 with spanCount 3 gives a desiredSize
                // of 400.
                int desiredSize = ResourceUtils.getDesiredGridWidth(c) / spanCount;
                int smallestDeviationInChildWidth = Integer.MAX_VALUE;
                int smallestDeviationSpanCount = spanCount;
                int prevDeviation = Integer.MAX_VALUE;

                // Try increasing span counts one at a time and keep the one
                // whose column width is closest to the desired width.
                for (int sc = 0; sc < toleranceRange; sc++) {
                    int trialColumnCount = spanCount + sc;
                    int childWidth = width / trialColumnCount;
                    int childDeviation = Math.abs(childWidth - desiredSize);
                    if (childDeviation < smallestDeviationInChildWidth) {
                        smallestDeviationInChildWidth = childDeviation;
                        smallestDeviationSpanCount = trialColumnCount;
                    } else if (childDeviation > prevDeviation) {
                        // We've found the smallest deviation in
                        // average child column width
                        break;
                    }
                    prevDeviation = childDeviation;
                }
                result = smallestDeviationSpanCount;
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView v) {
        super.onAttachedToWindow(v);
        recyclerRef = new WeakReference<RecyclerView>(v);
        // spanCount holds the count last set by a caller, and the computed count goes to the
        // superclass only, so re-attaching starts from that count rather than an adjusted one.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView v, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(v, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Every count a caller sets becomes the base for the next recompute.
        this.spanCount = spanCount;
    }

    /**
     * Listener used to update the span on view layout.
     */
    protected final class GlobalLayoutSpanUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView v;

        /**
         * Constructs new GlobalLayoutSpanUpdater
         */
        public GlobalLayoutSpanUpdater(RecyclerView v) {
            this.v = v;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older releases have only
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so each registration runs once.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // As on attach, the computed count goes to the superclass only, so spanCount stays the
            // base.
            int spanCount = ColumnGridLayoutManager.this.computeSpanCount(
                    ColumnGridLayoutManager.this.spanCount);
            ColumnGridLayoutManager.super.setSpanCount(spanCount);
        }
    }
}
