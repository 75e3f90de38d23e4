/*
 * A ViewPager whose swiping can be switched off; when disabled, both touch hooks return false
 * without calling the superclass, so child views keep every touch and dragging never pages.
 */
package com.evmelio.photo.surgery.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class PhotoViewPager extends ViewPager {

    /**
     * Starts true, so paging works normally until setEnableSwipe(false) is called.
     */
    boolean enableSwipe = true;//设置是否滑动

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);//这是必写的
    }

    /**
     * 用来判断是否对事件进行拦截，给子View处理，如果拦截，这事件由自己处理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(enableSwipe){
            return super.onInterceptTouchEvent(ev);
        }
        // Not intercepting leaves the events to the child views.
        return false;
    }

    /**
     * 事件拦截，判断事件是否序列化到自己身上（这里主要表现为滑动），如果不满足条件，不进行事件处理
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(enableSwipe){
            return super.onTouchEvent(ev);
        }
        return false;
    }

    public void setEnableSwipe(boolean enableSwipe) {
        this.enableSwipe = enableSwipe;
    }
}
