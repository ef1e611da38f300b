/*
 * A ViewPager subclass that adds nothing beyond the two standard constructors, so it pages exactly
 * like ViewPager. It also declares a callback interface that reports the view switched to and its
 * position.
 */
package com.obnetia.xiaoquan.common.control.viewflow;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向翻页视图
 */
public class ViewFlow extends ViewPager {

    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    public ViewFlow(Context context) {
        super(context);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
