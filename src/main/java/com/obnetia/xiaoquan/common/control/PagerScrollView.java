/*
 * Adds no behaviour to ScrollView beyond its own type and the two constructors that layouts need.
 */
package com.obnetia.xiaoquan.common.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 内含 MyViewPager 的 ScrollView，ViewPager 可通过 requestDisallowInterceptTouchEvent 阻止它滚动
 */
public class PagerScrollView extends ScrollView {

    public PagerScrollView(Context context) {
        super(context);
    }

    public PagerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
