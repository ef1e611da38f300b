/*
 * Composite view that fetches a remote image through Volley into an inner ImageView, showing a
 * progress spinner while loading and a tappable fail icon on error. setImageUrl stores the URL,
 * size mode and process mode, cancels any earlier request and switches to the loading state. Its
 * listener may crop, resize, blur or round the bitmap before showing it, then moves to the loaded
 * or failed state, which sets mIsLoadSuccess before the optional callback reads it. Several public
 * setters act on the inner image rather than on this layout.
 */
package com.obnetia.xiaoquan.common.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obnetia.xiaoquan.Config;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;
import com.obnetia.xiaoquan.common.util.image.FastBlur;
import com.obnetia.xiaoquan.common.util.image.ImageTool;

public class ImageViewWithLoading extends RelativeLayout {
    private static final String TAG = ImageViewWithLoading.class.getSimpleName();
    /**
     * With SCARE_MODE_H_FORM_W the picture's height is derived from its width and the image's
     * aspect ratio; the listener checks only this value, so any other mode, including the default,
     * leaves the layout params untouched.
     */
    public static final int SCARE_MODE_H_FORM_W = 1;
    public static final int SCARE_MODE_H_AS_W = 2;
    private LayoutInflater mInflater;
    private ImageView mPic;
    private ProgressBar mLoading;
    private View mFailIcon;
    private Utils.ImageSizeMode mImageSizeMode;
    private String mUrl;
    private int mProcessMode;
    /**
     * Written by onLoaded and onLoadFaild just before the callback receives it, so the callback
     * sees the outcome of the current load.
     */
    private boolean mIsLoadSuccess = false;
    private int mScareMode = SCARE_MODE_H_AS_W; // default
    private ImageLoadCallback mCallback;
    /**
     * Handle of the request in flight, kept so the next setImageUrl can cancel it.
     */
    private ImageLoader.ImageContainer mRequest;

    public ImageViewWithLoading(Context context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.control_imageview_with_loading, this);
        init(view);
    }

    public ImageViewWithLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.control_imageview_with_loading, this);
        init(view);
    }

    private void init(View view){
        mPic = (ImageView) view.findViewById(R.id.control_pic);
        mLoading = (ProgressBar) view.findViewById(R.id.control_loading);
        mFailIcon = view.findViewById(R.id.control_fail);

        // Starts with both spinner and fail icon hidden until a URL is set.
        onPreLoad();

        // tapping the fail icon retries the last request
        mFailIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry reuses the fields stored by the last setImageUrl, including its
                // callback and process mode; the fail icon is only shown after a failed load, so
                // those fields are set by then.
                setImageUrl(mUrl, mImageSizeMode, mCallback, mProcessMode);
            }
        });
    }

    public void setScareMode(int mode) {
        this.mScareMode = mode;
    }

    public void setPicTag(Object obj) {
        mPic.setTag(obj);
    }

    public void setImageUrl(String url, Utils.ImageSizeMode sizeMode){
       // Process mode 0 matches no case in the listener's switch, so the bitmap is shown
       // unprocessed.
       setImageUrl(url, sizeMode, null, 0);
    }

    public void setImageUrlWithBlur(String url, Utils.ImageSizeMode sizeMode){
        // Process mode 1 selects the blur branch in the listener.
        this.setImageUrl(url, sizeMode, null, 1);
    }

    /**
     * An empty URL or null size mode returns before any state changes, leaving the current image
     * and indicators as they are.
     */
    public void setImageUrl(String url, Utils.ImageSizeMode sizeMode, final ImageLoadCallback callback, final int processMode){
        if (TextUtils.isEmpty(url) || sizeMode == null)
            return;

        // Cancelling first keeps a slower earlier response from replacing the image of this newer
        // request.
        if (mRequest != null)
            mRequest.cancelRequest();
        onLoading();

        mUrl = url;
        mImageSizeMode = sizeMode;
        mProcessMode = processMode;

        // Clears the previous bitmap so an old image is not visible behind the spinner.
        mPic.setImageBitmap(null);

        // A new loader and BitmapCache are built on every call, sharing the application-wide
        // request queue.
        ImageLoader imageLoader = new ImageLoader(GlobalApplication.getInstance().getRequestQueue(), new BitmapCache());
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                Bitmap pic = imageContainer.getBitmap();
                // Volley's ImageLoader can call onResponse with a null bitmap before the image
                // arrives; that call is ignored, so the spinner stays up until a real bitmap or an
                // error.
                if (pic != null) {
                    // The size is read before any crop, so the aspect ratio and the rounding
                    // radius below come from the original bitmap.
                    int oldWidth = pic.getWidth();
                    int oldheight = pic.getHeight();
                    // crop images taller than the screen
                    if (oldheight > Config.SCREEN_HEIGHT()) {
                        pic = ImageTool.ImageCrop(pic, 1.5, true, false);
                    }

                    if (mScareMode == SCARE_MODE_H_FORM_W) {
                        RelativeLayout.LayoutParams lp = (LayoutParams) mPic.getLayoutParams();
                        // Integer arithmetic: with lp.width 600 and a 400x800 image,
                        // 600*100*800/400/100 gives 1200; on a 1920-pixel screen that reaches the
                        // 960 cap, so the height becomes 960 and the scale type switches to
                        // CENTER_CROP.
                        lp.height = lp.width * 100 * oldheight / oldWidth / 100;
                        if (lp.height >= Config.SCREEN_HEIGHT() / 2) {
                            lp.height = Config.SCREEN_HEIGHT() / 2;
                            setScareType(ImageView.ScaleType.CENTER_CROP);
                        }
                        mPic.setLayoutParams(lp);
                    }

                    // Mode 2 rounds the corners with a radius of half the original width; values
                    // other than 1 and 2 skip processing.
                    switch (processMode) {
                        case  1:
                            pic = FastBlur.doBlur(pic, 100, false);
                            break;
                        case 2:
                            pic = ImageTool.toRoundCorner(pic, oldWidth / 2, false);
                            break;
                    }
                    mPic.setImageBitmap(pic);
                    onLoaded();
                    // Runs after onLoaded, so the callback receives true.
                    if (callback != null)
                        callback.onLoad(mIsLoadSuccess);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // onLoadFaild clears mIsLoadSuccess first, so the callback below receives false.
                onLoadFaild();
                if (callback != null)
                    callback.onLoad(mIsLoadSuccess);
            }
        };
        // The stored mUrl is the raw URL; the request URL is rebuilt from it and the size mode, so
        // a retry rebuilds it the same way.
        mRequest = imageLoader.get(Utils.getHeadUrl(url, sizeMode), listener);
    }

    private void onPreLoad(){
        mLoading.setVisibility(View.GONE);
        mFailIcon.setVisibility(View.GONE);
        mPic.setClickable(false);
    }

    private void onLoading(){
        mLoading.setVisibility(View.VISIBLE);
        mFailIcon.setVisibility(View.GONE);
        mPic.setClickable(false);
    }

    private void onLoaded() {
        mLoading.setVisibility(View.GONE);
        mFailIcon.setVisibility(View.GONE);
        // The picture accepts clicks only once a load finishes or fails; onLoading turns clicking
        // off again.
        mPic.setClickable(true);
        Animation am = new AlphaAnimation(0.1f, 1.0f);
        am.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPic.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        am.setDuration(500);
        // Without fill-after the view drops back to its normal alpha when the 0.1-to-1.0 fade
        // ends.
        am.setFillAfter(false);
        mPic.startAnimation(am);
        mIsLoadSuccess = true;
    }

    private void onLoadFaild(){
        mIsLoadSuccess = false;
        mLoading.setVisibility(View.GONE);
        mFailIcon.setVisibility(View.VISIBLE);
        mPic.setClickable(true);
        LogUtil.d("mb", "onLoadFaild");
    }

    public void setScareType(ImageView.ScaleType scareType){
        mPic.setScaleType(scareType);
    }

    /**
     * This is an overload, not an override: a call passing RelativeLayout.LayoutParams resizes the
     * inner image, while other LayoutParams types still reach this layout.
     */
    public void setLayoutParams(RelativeLayout.LayoutParams lp){
        mPic.setLayoutParams(lp);
    }

    /**
     * Overrides the layout's method so the background goes on the inner image.
     */
    public void setBackgroundResource(int resid){
        mPic.setBackgroundResource(resid);
    }

    /**
     * Overrides the layout's method, so click handlers attach to the inner picture.
     */
    public void setOnClickListener(OnClickListener event){
        mPic.setOnClickListener(event);
    }

    /**
     * Installs or removes the shared darkening touch listener on the inner image.
     */
    public void enableClickEffect(boolean isEnabled) {
        if (mPic != null) {
            if (isEnabled) {
                mPic.setOnTouchListener(VIEW_TOUCH_DARK);
            } else {
                mPic.setOnTouchListener(null);
            }
        }
    }

    // darkens the view while pressed by shifting RGB channels down by 50
    public static final View.OnTouchListener VIEW_TOUCH_DARK = new View.OnTouchListener() {
        // A 4x5 ColorMatrix in row-major order: each RGB row keeps its own channel and adds the
        // fifth-column offset, and the alpha row passes alpha through.
        public final float[] BT_SELECTED = new float[] { 1, 0, 0, 0, -50,
                0, 1, 0, 0, -50,
                0, 0, 1, 0, -50,
                0, 0, 0, 1, 0 };
        // The identity matrix, which restores the original colors.
        public final float[] BT_NOT_SELECTED = new float[] { 1, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1, 0, 0,
                0, 0, 0, 1, 0 };
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // An ImageView is tinted through its own color filter; any other view has the
                    // filter applied to its background drawable.
                    if (v instanceof ImageView) {
                        ImageView iv = (ImageView) v;
                        iv.setDrawingCacheEnabled(true);
                        iv.setColorFilter(new ColorMatrixColorFilter(
                                BT_SELECTED));
                    } else {
                        v.getBackground().setColorFilter(
                                new ColorMatrixColorFilter(
                                        BT_SELECTED));
                        v.setBackgroundDrawable(v.getBackground());
                    }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Release and cancel both remove the tint, so an interrupted press does not
                    // leave the view dark.
                    if (v instanceof ImageView) {
                        ImageView iv = (ImageView) v;
                        iv.setColorFilter(new ColorMatrixColorFilter(
                                BT_NOT_SELECTED));
                    } else {
                        v.getBackground().setColorFilter(
                                new ColorMatrixColorFilter(
                                        BT_NOT_SELECTED));
                        v.setBackgroundDrawable(v.getBackground());
                    }
            }
            // Returning false leaves the event unconsumed, so the view's click handling still
            // runs.
            return false;
        }
    };

    /**
     * Called once per finished load with its outcome; a null-bitmap response is not reported.
     */
    public static interface ImageLoadCallback{
        public void onLoad(boolean isSuccess);
    }
}
