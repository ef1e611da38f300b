/*
 * A ViewPager that, before handling each touch event, tells the enclosing PagerScrollView whether
 * it may intercept touches, so vertical scrolling of the outer view can be switched off while the
 * pager is touched.
 */
package com.obnetia.xiaoquan.common.control.viewflow;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obnetia.xiaoquan.common.control.PagerScrollView;

/**
 * ViewPager区域禁止/使能上下滑动
 */
public class MyViewPager extends ViewPager {
    private PagerScrollView mScrollview;
    private boolean isBlockScrollEvent = false;

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollview(PagerScrollView mScrollview) {
        this.mScrollview = mScrollview;
    }

    public void blockVerticalScrollEvent(boolean block) {
        isBlockScrollEvent = block;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before super so the scroll view's intercept setting already applies to this event;
        // setScrollview must be called first, because mScrollview is used without a null check.
        mScrollview.requestDisallowInterceptTouchEvent(isBlockScrollEvent);
        return super.dispatchTouchEvent(ev);
    }
}
