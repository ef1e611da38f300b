/*
 * Banner that pages through caller-supplied views in a ViewPager, with a row of indicator dots
 * along the bottom edge. setViews replaces the pages and rebuilds one dot per page, and each page
 * selection re-marks the current dot. Auto-play posts a task on this view every 3000 ms that
 * advances one page with wrap-around. mAutoPlaying remembers the mode so setViews can restart the
 * timer for the new pages.
 */
package com.obnetia.xiaoquan.common.control.bgabanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.obnetia.xiaoquan.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 自动轮播的横幅，底部带指示点
 */
public class BGABanner extends RelativeLayout {
    private static final int AUTO_PLAY_INTERVAL = 3000;

    private final List<View> mViews = new ArrayList<View>();
    private ViewPager mViewPager;
    private LinearLayout mPointContainer;
    private boolean mAutoPlaying;

    /**
     * Moves to the next page (index 2 of 3 wraps to 0) and always reschedules itself, so it runs
     * until stopAutoPlay removes it. With one page or none it only keeps ticking.
     */
    private final Runnable mAutoPlayTask = new Runnable() {
        @Override
        public void run() {
            if (mViews.size() > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mViews.size(), true);
            }
            postDelayed(this, AUTO_PLAY_INTERVAL);
        }
    };

    public BGABanner(Context context) {
        super(context);
        init(context);
    }

    public BGABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mViewPager = new ViewPager(context);
        mViewPager.setAdapter(new BannerAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPoint(position);
            }
        });
        // The dot row is added after the pager so it is drawn on top of the pages.
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mPointContainer = new LinearLayout(context);
        mPointContainer.setId(R.id.banner_pointContainerId);
        mPointContainer.setGravity(Gravity.CENTER);
        int padding = dp(6);
        mPointContainer.setPadding(padding, padding, padding, padding);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(mPointContainer, lp);
    }

    /**
     * 翻页动画的时长（毫秒）
     */
    public void setPageChangeDuration(final int duration) {
        // Swaps ViewPager's private mScroller through reflection for a Scroller that ignores the
        // requested duration and always uses the given one. If the field cannot be found or set,
        // the error is printed and the default animation stays.
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(mViewPager, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int d) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setViews(List<View> views) {
        mViews.clear();
        mViews.addAll(views);
        // Together with getItemPosition returning POSITION_NONE, this makes the pager drop and
        // rebuild every page.
        mViewPager.getAdapter().notifyDataSetChanged();
        mViewPager.setCurrentItem(0, false);

        mPointContainer.removeAllViews();
        // A single page gets no dots.
        if (mViews.size() > 1) {
            for (int i = 0; i < mViews.size(); i++) {
                ImageView point = new ImageView(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.leftMargin = lp.rightMargin = dp(3);
                mPointContainer.addView(point, lp);
            }
        }
        selectPoint(0);
        // Restarting resets the delay, so the new first page is shown for a full interval.
        if (mAutoPlaying) {
            startAutoPlay();
        }
    }

    public void startAutoPlay() {
        mAutoPlaying = true;
        // Removing first keeps at most one pending task; two tasks would advance the pages twice
        // per interval.
        removeCallbacks(mAutoPlayTask);
        postDelayed(mAutoPlayTask, AUTO_PLAY_INTERVAL);
    }

    public void stopAutoPlay() {
        mAutoPlaying = false;
        removeCallbacks(mAutoPlayTask);
    }

    private void selectPoint(int position) {
        // Every child of the dot row is an ImageView created in setViews.
        for (int i = 0; i < mPointContainer.getChildCount(); i++) {
            ((ImageView) mPointContainer.getChildAt(i)).setImageResource(
                    i == position ? R.drawable.banner_shape_point_select : R.drawable.banner_shape_point_normal);
        }
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. For example, 3 dp at density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = mViews.get(position);
            // A View can have only one parent, so a view still attached elsewhere is detached
            // before being added.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
