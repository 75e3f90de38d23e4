/*
 * ViewPager whose swipe paging can be switched off. While swipeEnabled is false, both touch
 * interception and touch handling return false, so the pager neither takes gestures from its
 * children nor pages on drag.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SwipeViewPager extends ViewPager {
    boolean swipeEnabled = true;

    public SwipeViewPager(Context context) {
        super(context);
    }

    public SwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeEnabled) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Enabled by default; a change applies from the next touch event.
     */
    public void setEnableSwipe(boolean enable) {
        swipeEnabled = enable;
    }
}
