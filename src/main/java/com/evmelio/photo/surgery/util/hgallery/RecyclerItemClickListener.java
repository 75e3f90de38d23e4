/*
 * Turns raw touches on a RecyclerView into item click and long-press callbacks that carry the
 * child view and its adapter position. A GestureDetector classifies each event: a completed single
 * tap makes onInterceptTouchEvent report a click and consume the event, while a long press is
 * reported from the detector's own callback.
 */
package com.evmelio.photo.surgery.util.hgallery;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    GestureDetector gestureDetector;
    private ItemClickCallback listener;

    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, ItemClickCallback listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerItemClickListener.this.listener != null) {
                    RecyclerItemClickListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View childView = view.findChildViewUnder(e.getX(), e.getY());
        // Because the checks short-circuit, the detector only sees events that land on a child
        // while a listener is set; other events fall through to the RecyclerView.
        if (childView == null || this.listener == null || !this.gestureDetector.onTouchEvent(e)) {
            return false;
        }
        this.listener.onItemClick(childView, view.getChildAdapterPosition(childView));
        return true;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
