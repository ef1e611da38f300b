/*
 * Inherits the circular clipping unchanged, as a separate type with the two standard view
 * constructors.
 */
package com.obnetia.xiaoquan.common.control;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 个人主页的圆形头像
 */
public class RoundImageView extends CircleImageView {

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
