/*
 * Pages through a JSONArray of album pictures. Each page is a RelativeLayout holding a zoomable
 * image, hidden until it loads, beneath a centred progress spinner. instantiateItem reads the URL
 * at index 1 of the page's entry, and loadImage fetches its original-size version through the
 * "ACPhotosView" Volley queue. When the image loads it hides the spinner and shows the picture; on
 * an error it only hides the spinner. setPrimaryItem reports the current page to an optional
 * listener. The constructor starts a HandlerThread whose looper release() quits.
 */
package com.obnetia.xiaoquan.module.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;
import com.obnetia.xiaoquan.module.album.lib.util.ZoomImageView;

import org.json.JSONArray;
import org.json.JSONException;

public class AdapterViewPager extends PagerAdapter {

    private OnItemChangeListener mOnItemChangeListener;
    /**
     * zoomImageView and loading are overwritten by each instantiateItem call, so they refer only
     * to the most recently built page.
     */
    private ZoomImageView zoomImageView;
    private LinearLayout loading;
    private Handler backgroundHandler;
    private JSONArray mList;

    public AdapterViewPager(Context context, JSONArray list) {
        // Each adapter starts its own thread, which keeps running until release() quits its
        // looper.
        HandlerThread backgroundThread = new HandlerThread("backgroundThread");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.length();
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {
        RelativeLayout view = new RelativeLayout(container.getContext());


        zoomImageView = new ZoomImageView(container.getContext());
        // Zoom is limited to 6x, with 2x as the middle step.
        zoomImageView.setMaxScale(6.0f);
        zoomImageView.setMidScale(2);
        zoomImageView.setVisibility(View.GONE);


        loading = new LinearLayout(container.getContext());
        loading.setGravity(Gravity.CENTER);
        loading.addView(new ProgressBar(container.getContext()), Utils.dip2px(30), Utils.dip2px(30));


        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        try {
            // Each entry is itself an array whose index 1 holds the picture URL; a malformed entry
            // is printed, and that page keeps showing its spinner.
            JSONArray albumItem = mList.getJSONArray(position);
            final String picUrl = albumItem.getString(1);
            loadImage(zoomImageView, picUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        view.addView(zoomImageView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The spinner is added after the image, so it is drawn on top of it until loadImage hides
        // it.
        view.addView(loading, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.addView(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);


        try {
            ImageView imageView = (ImageView) object;
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();

            Bitmap bitmap = bitmapDrawable.getBitmap();
            imageView.setImageBitmap(null);

            bitmap.recycle();
        } catch (Exception e) {

        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page's RelativeLayout itself, so identity is the match.
        return view == object;
    }

    public void release() {
        backgroundHandler.getLooper().quit();
    }

    public void setOnItemChangeListener(OnItemChangeListener listener){
        mOnItemChangeListener = listener;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, final int position, Object object) {
        super.setPrimaryItem(container, position, object);

        if (mOnItemChangeListener != null) {
            mOnItemChangeListener.onItemChange(position);
        }
    }

    public interface OnItemChangeListener{
        void onItemChange(final int position);
    }

    private ImageLoader mImageLoader;

    private void loadImage(final ImageView pic, final String url) {

        if (mImageLoader == null) {
            // Created on the first load and reused for every page, with its own BitmapCache.
            mImageLoader = new ImageLoader(GlobalApplication.getInstance().getRequestQueue("ACPhotosView"), new BitmapCache());
        }

        // keep this page's own progress view, the field is replaced by later pages
        final LinearLayout pageLoading = loading;

        ImageLoader.ImageListener imageListener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isCached) {
                Bitmap response = imageContainer.getBitmap();
                // Volley's first immediate callback carries a null bitmap when the image is not
                // cached, so the spinner stays until a real bitmap arrives.
                if (response != null) {
                    pageLoading.setVisibility(View.GONE);

                    pic.setVisibility(View.VISIBLE);
                    pic.setImageBitmap(response);
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                pageLoading.setVisibility(View.GONE);
            }
        };

        // Loads the original-size URL built from the entry's URL by Utils.getHeadUrl.
        mImageLoader.get(Utils.getHeadUrl(url, Utils.ImageSizeMode.original), imageListener);
    }

}
