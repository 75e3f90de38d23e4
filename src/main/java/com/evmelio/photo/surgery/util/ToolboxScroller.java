package com.evmelio.photo.surgery.util;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * The arrows beside a horizontally scrolling toolbox: each shows while the strip can still
 * scroll its way, and a tap on it scrolls the strip by half its width.
 */
public class ToolboxScroller {

    private final HorizontalScrollView scrollView;
    private final View leftArrow;
    private final View rightArrow;

    public ToolboxScroller(Activity activity, HorizontalScrollView scrollView, int leftArrowId, int rightArrowId) {
        this.scrollView = scrollView;
        leftArrow = activity.findViewById(leftArrowId);
        rightArrow = activity.findViewById(rightArrowId);
        leftArrow.setOnClickListener(v -> scrollView.smoothScrollBy(-scrollView.getWidth() / 2, 0));
        rightArrow.setOnClickListener(v -> scrollView.smoothScrollBy(scrollView.getWidth() / 2, 0));
        scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> updateArrows());
        scrollView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateArrows());
    }

    private void updateArrows() {
        leftArrow.setVisibility(scrollView.canScrollHorizontally(-1) ? View.VISIBLE : View.INVISIBLE);
        rightArrow.setVisibility(scrollView.canScrollHorizontally(1) ? View.VISIBLE : View.INVISIBLE);
    }
}
