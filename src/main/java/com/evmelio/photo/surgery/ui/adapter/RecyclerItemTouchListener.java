/*
 * Turns touches on RecyclerView items into click and long-click callbacks through a
 * GestureDetector. onInterceptTouchEvent feeds the detector only events that fall over a child. A
 * tap-up there fires onItemClick and intercepts that event. A long press fires onItemLongClick
 * from the detector's own callback.
 */
package com.evmelio.photo.surgery.ui.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);

		public void onItemLongClick(View view, int position);
	}

	private OnItemClickListener listener;
	
	GestureDetector gestureDetector;
	
	public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
		this.listener = listener;

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				
				// This true is what onInterceptTouchEvent checks to report a click on the lifting
				// finger.
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// The child is looked up again at the press location, because the detector
				// supplies no view.
				View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if (child != null && RecyclerItemTouchListener.this.listener != null) {
					RecyclerItemTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
				}
			}			
		});		
	}

	@Override
	public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
		// Events not over a child bypass the detector and are never intercepted.
		View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
		if (child != null && listener != null) {
			 if (gestureDetector.onTouchEvent(event)) {
	                listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
	                return true;
	            }
		}
		return false;
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
