/*
 * Horizontal list layout manager whose smooth scroll places the target item at the start edge,
 * then shifts it by a stored pixel offset, so that a suitable offset centres the item. The offset
 * comes from the constructor. It can be replaced once through applyCenterOffset, after the real
 * container and item widths are known, and isOffsetApplied tells callers whether that has
 * happened.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class BaseLinearLayoutManager extends LinearLayoutManager {

    static final String TAG = "BaseLinearLayoutManager";

    /**
     * Milliseconds per pixel is this value divided by the screen density in dpi. At 480 dpi each
     * pixel takes 0.25 ms, so a 1000 pixel scroll lasts about 250 ms.
     */
    private static final float SCROLL_DPI = 120.0f;

    Context appContext;

    int centerOffset;
    boolean offsetApplied = false;

    public BaseLinearLayoutManager(Context context, int offset) {
        super(context);
        appContext = context;
        centerOffset = offset;
    }


    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(appContext) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Hands the direction question back to the layout manager, so the scroller knows
                // which way to move while the target view is not yet laid out.
                return BaseLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            public int calculateDxToMakeVisible(View view, int snapPreference) {
                // snap to the start (-1), then shift by the centering offset
                return super.calculateDxToMakeVisible(view, -1) + centerOffset;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {

                //This returns the milliseconds used to scroll each pixel.
                //return more means slower
                //returning smaller number means faster
                return SCROLL_DPI / displayMetrics.densityDpi;
            }
        };
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }


    public boolean isOffsetApplied() {
        return offsetApplied;
    }

    public void applyCenterOffset(int containerWidth, int itemWidth) {
        // A zero width, for example before either view has been measured, leaves both the old
        // offset and the flag unchanged, so a later call can still apply the offset.
        if ((containerWidth != 0) && (itemWidth != 0)) {
            // A container of 1080 and an item of 150 give 540 - 75 = 465 pixels, which is where an
            // item's left edge must sit for the item to be centred.
            centerOffset = containerWidth / 2 - itemWidth / 2;
            offsetApplied = true;
        }
    }

}
