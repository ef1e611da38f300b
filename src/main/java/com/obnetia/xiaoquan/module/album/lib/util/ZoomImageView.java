/*
 * A PhotoView subclass with only the two standard constructors, so it zooms and pans exactly as
 * PhotoView does.
 */
package com.obnetia.xiaoquan.module.album.lib.util;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.senab.photoview.PhotoView;

/**
 * 可缩放的图片
 */
public class ZoomImageView extends PhotoView {

    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
