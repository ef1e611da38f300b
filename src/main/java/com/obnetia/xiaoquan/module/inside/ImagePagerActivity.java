/*
 * Full-screen pager of images. The intent's "image_urls" list holds ids that are put into the #ID#
 * slot of an AppConfig URL template, and "image_type" picks that template. The pager opens at
 * "image_index" and keeps a 1-based "n of m" indicator in step with the page. Each page builds its
 * own zoom attacher, loads its image with Picasso, and closes the activity on a tap.
 */
package com.obnetia.xiaoquan.module.inside;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 图片浏览
 */
public class ImagePagerActivity extends BaseAC {
    private ViewPager mPager;
    private TextView mIndicator;
    private ArrayList<String> mUrls;
    private String mUrlTemplate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_detail_pager);

        // The list must be present, because getCount and the indicator call size() on it.
        mUrls = getIntent().getStringArrayListExtra("image_urls");
        int index = getIntent().getIntExtra("image_index", 0);
        // Only the exact value "image_single" selects the single-image template; any other value
        // or a missing extra uses the general one.
        if ("image_single".equals(getIntent().getStringExtra("image_type"))) {
            mUrlTemplate = GlobalApplication.getAppConfig(this).getImage_single_to();
        } else {
            mUrlTemplate = GlobalApplication.getAppConfig(this).getImage_to();
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (TextView) findViewById(R.id.indicator);
        mPager.setAdapter(new ImagePagerAdapter());
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // position + 1 makes the indicator 1-based, so page 0 of 5 reads as 1 of 5.
                mIndicator.setText(getString(R.string.viewpager_indicator, position + 1, mUrls.size()));
            }
        });
        // The indicator is also set directly, because onPageSelected may not fire for the page
        // shown first.
        mPager.setCurrentItem(index);
        mIndicator.setText(getString(R.string.viewpager_indicator, index + 1, mUrls.size()));
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own root view, which is what instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getLayoutInflater().inflate(R.layout.image_detail_fragment, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.image);
            // The attacher adds pinch zoom and tap handling to a plain ImageView.
            final PhotoViewAttacher attacher = new PhotoViewAttacher(image);
            attacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View v, float x, float y) {
                    finish();
                }
            });
            Picasso.with(ImagePagerActivity.this)
                    .load(mUrlTemplate.replace("#ID#", mUrls.get(position)))
                    .placeholder(R.drawable.default_image_bg)
                    .error(R.drawable.default_image_bg)
                    .into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            // Once the bitmap arrives, the attacher must recompute its matrix for
                            // the new drawable size, or zoom works on the placeholder's bounds.
                            attacher.update();
                        }

                        @Override
                        public void onError() {
                        }
                    });
            // The page must be added to the container before it is returned, as PagerAdapter
            // requires.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
