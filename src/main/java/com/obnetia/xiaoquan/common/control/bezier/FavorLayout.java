/*
 * Container where each addFavor call adds a heart image at the bottom centre and animates it to a
 * random point on the top edge over 1.5 seconds, fading it out. The path is computed by
 * BezierEvaluator from two random control points, one in the lower half and one in the upper half.
 * When the animation ends, the heart is removed and the optional callback runs. Each call owns its
 * own image and animator, so several hearts can move at once.
 */
package com.obnetia.xiaoquan.common.control.bezier;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.obnetia.xiaoquan.R;

import java.util.Random;

/**
 * 点赞时从底部沿贝塞尔曲线飘起的心
 */
public class FavorLayout extends RelativeLayout {
    /**
     * Animation length in milliseconds.
     */
    private static final int DURATION = 1500;
    private final Random mRandom = new Random();

    public interface FavorEndCallback {
        void onEnd();
    }

    public FavorLayout(Context context) {
        super(context);
    }

    public FavorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addFavor(final FavorEndCallback callback) {
        final ImageView heart = new ImageView(getContext());
        heart.setImageResource(R.drawable.ic_like_2);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(CENTER_HORIZONTAL);
        addView(heart, lp);

        // For a 400×600 layout and a 40×40 heart, start is (180, 560), end x falls in 0..359 at y
        // 0, p1 y in 300..599 and p2 y in 0..299.
        int w = getWidth();
        int h = getHeight();
        // The intrinsic drawable size is used because the new view has not been measured yet; a
        // missing drawable counts as zero.
        int dw = heart.getDrawable() == null ? 0 : heart.getDrawable().getIntrinsicWidth();
        int dh = heart.getDrawable() == null ? 0 : heart.getDrawable().getIntrinsicHeight();
        // Placed to match the bottom-centre position set by the layout rules above.
        PointF start = new PointF((w - dw) / 2f, h - dh);
        PointF end = new PointF(randomInt(w - dw), 0);
        PointF p1 = new PointF(randomInt(w), randomInt(h / 2) + h / 2f);
        PointF p2 = new PointF(randomInt(w), randomInt(h / 2));

        ValueAnimator animator = ValueAnimator.ofObject(new BezierEvaluator(p1, p2), start, end);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF point = (PointF) animation.getAnimatedValue();
                heart.setX(point.x);
                heart.setY(point.y);
                // Alpha falls from 1 to 0 with the animation's fraction and reaches 0 at the end.
                heart.setAlpha(1 - animation.getAnimatedFraction());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeView(heart);
                if (callback != null) {
                    callback.onEnd();
                }
            }
        });
        animator.start();
    }

    private int randomInt(int bound) {
        // Random.nextInt rejects bounds of zero or less, so those give 0. This happens when the
        // layout is narrower than the heart or has not been measured.
        return bound > 0 ? mRandom.nextInt(bound) : 0;
    }
}
