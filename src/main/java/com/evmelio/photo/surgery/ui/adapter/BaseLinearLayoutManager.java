/*
 * Linear layout manager whose smooth scroll places the target item offset pixels past the list
 * start. setCenterOffset picks the offset that centres a child of a given size.
 */
package com.evmelio.photo.surgery.ui.adapter;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class BaseLinearLayoutManager extends LinearLayoutManager {
	static final String TAG = "BaseLinearLayoutManager";

	Context context;
	/**
	 * Pixels added to the snap-to-start scroll distance, set at construction or by
	 * setCenterOffset.
	 */
	int offset;
	boolean centered = false;

	private static final float SCROLL_SPEED = 45F;

	public BaseLinearLayoutManager(Context context, int offset) {
		super(context);
		this.context = context;
		this.offset = offset;
	}

	@Override
	public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

		LinearSmoothScroller sls = new LinearSmoothScroller(context) {
			@Override
			public PointF computeScrollVectorForPosition(int position) {
				return BaseLinearLayoutManager.this.computeScrollVectorForPosition(position);
			}

			@Override
			protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
				// LinearSmoothScroller reads this as milliseconds per pixel, so at 450 dpi each
				// pixel takes 45 / 450 = 0.1 ms.
				return SCROLL_SPEED / displayMetrics.densityDpi;
			}

			@Override
			public int calculateDxToMakeVisible(View view, int snapPreference) {
				return super.calculateDxToMakeVisible(view, -1) + offset; // snap to start, then shift by the offset
			}
		};
		sls.setTargetPosition(position);
		startSmoothScroll(sls);
	}

	public boolean isCentered() {
		return centered;
	}

	/**
	 * Example: a parent of 1080 and a child of 200 give 540 - 100 = 440. A zero size leaves offset
	 * and centered unchanged.
	 */
	public void setCenterOffset(int parentSize, int childSize) {
		if (parentSize == 0 || childSize == 0) {
			return;
		}

		offset = (parentSize / 2 - childSize / 2);
		centered = true;
	}
}
