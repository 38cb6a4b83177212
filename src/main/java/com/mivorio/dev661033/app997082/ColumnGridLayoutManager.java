/*
 * A GridLayoutManager that treats the span count set by callers as a requested minimum and may
 * raise it to suit the RecyclerView's width. setSpanCount records the request, and
 * onAttachedToWindow or a one-shot global layout listener applies
 * computeSpanCount(requestedSpanCount) through super.setSpanCount, so the request itself is kept.
 * The view is held through a weak reference that is cleared on detach. If the view is not yet laid
 * out, computeSpanCount returns the request and rechecks after the next layout.
 */
package com.mivorio.dev661033.app997082;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Starts empty, so before attach computeSpanCount finds no view and returns the request
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int requestedSpanCount;

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it fires once; before Jelly Bean
            // only removeGlobalOnLayoutListener exists.
            final View view = this.recyclerView;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Bypasses setSpanCount, so the computed count does not replace requestedSpanCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        return;
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.requestedSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Never returns less than columnCount. Example: width 1080, reference width 720, columnCount 2
     * gives an ideal width of 360. Column 2 has width 540 and delta 180; column 3 has 360 and
     * delta 0, the best so far. Column 4 has 270 and delta 90, which is larger than the last
     * delta, so the loop stops and 3 is returned.
     */
    protected final int computeSpanCount(int columnCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));
            return columnCount;
        }

        final Context context = recyclerView.getContext();

        if (ThemeUtils.useFlexibleColumns(context)) {
            final int viewWidth = recyclerView.getWidth();
            final int idealWidth = ThemeUtils.getGridReferenceWidth(context) / columnCount;
            int bestColumnCount = columnCount;
            int bestDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;

            // pick the column count whose width is closest to the ideal column width
            for (int column = columnCount; column < columnCount + 9; column++) {
                int width = viewWidth / column;
                int delta = Math.abs(width - idealWidth);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestColumnCount = column;
                } else if (delta > lastDelta) {
                    break;
                }
                lastDelta = delta;
            }

            return bestColumnCount;
        }
        else {
            recyclerView.getWidth();
            return columnCount;
        }
    }
}
