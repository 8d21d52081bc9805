package com.tordator.djfeelinggood.viraltiktok;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager for RecyclerView that automatically varies column span count based
 * on the width of the displaying RecyclerView and the device's display width in pixels.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The span count given to the constructor; computeSpanCount starts from it, so a computed
     * count is never the start of the next computation.
     */
    protected final int requestedSpanCount;

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.requestedSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the column width-determined span count of this layout manager.
     *
     * @return the span count
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerRef.get();

        if (rv == null) {
            return spanCount;
        }

        // if the RecyclerView is not laid out yet its width is 0, so retry after layout
        if (rv.getWidth() == 0) {
            // The listener removes itself after the first layout, so it fires once per zero-width
            // attempt.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new WidthLayoutListener(rv));
            return spanCount;
        }

        int columnSpan;

        final Context context = rv.getContext();

        // span counts from spanCount up to spanCount + 8 are tried
        final int rangeCount = 9;

        if (DisplayHelper.isLargeDisplay(context)) {
            final int recyclerWidth = rv.getWidth();
            int displayWidth = DisplayHelper.getDisplayWidth(context);
            // The target column width is the display width split into spanCount columns. Example:
            // display 1200 and spanCount 3 give 400; a RecyclerView 2000 wide tries 666, 500, 400
            // and 333, then stops with 5 columns, where the delta is 0 and the next delta grows.
            final int desiredChildWidth = displayWidth / spanCount;
            int fittingSpanCount = 0;
            int bestSpanDelta = Integer.MAX_VALUE;
            int previousDelta = Integer.MAX_VALUE;
            columnSpan = spanCount;

            for (int i = 0; i < rangeCount; ++i) {
                fittingSpanCount = spanCount + i;
                int currentWidth = recyclerWidth / fittingSpanCount;
                int currentWidthDelta = Math.abs(currentWidth - desiredChildWidth);

                if (currentWidthDelta < bestSpanDelta) {
                    bestSpanDelta = currentWidthDelta;
                    columnSpan = fittingSpanCount;

                } else if (currentWidthDelta > previousDelta) {
                    break;
                }

                previousDelta = currentWidthDelta;
            }

        } else {
            // On other displays the span count passed in is kept unchanged.
            columnSpan = spanCount;
        }

        return columnSpan;
    }

    /**
     * LayoutListener for this layout's calling RecyclerView. Recomputes the span count
     * once the RecyclerView has been laid out.
     */
    protected final class WidthLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public WidthLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Applies the result to whatever layout manager the RecyclerView holds now, which must
            // be a GridLayoutManager.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
