/*
 * Turns raw touches on a RecyclerView into click and long-click callbacks that carry the child
 * view under the finger and its adapter position. onInterceptTouchEvent feeds events to a
 * GestureDetector. A completed single tap reports a click and consumes the event, while a long
 * press is reported from the detector's own callback.
 */
package com.evmelio.photo.surgery.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener listener;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);

        public void onItemLongClick(View view, int position);
    }

    GestureDetector gestureDetector;

    public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here on finger-up is what makes onInterceptTouchEvent see true
                // for a tap. Down and move events return false, so scrolling still reaches the
                // list.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The reported position can be NO_POSITION when the child no longer has an adapter
                // position.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerItemTouchListener.this.listener != null) {
                    RecyclerItemTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The detector is fed only while a child lies under the touch, so touches on empty space
        // never reach it.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, view.getChildAdapterPosition(child));
            return true;
        }
        return false;
    }


    /**
     * Empty, because all handling happens while intercepting.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean arg0) {
    }


    @Override
    public void onTouchEvent(RecyclerView arg0, MotionEvent arg1) {
    }


}
