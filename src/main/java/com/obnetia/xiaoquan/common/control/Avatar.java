/*
 * Avatar control that inflates a picture view and a badge image, shows a placeholder, then fetches
 * the remote picture through Volley's ImageLoader using the sized URL from Utils.getHeadUrl.
 * setImageUrl drives a small state cycle: onLoading turns clicks off, and then the listener either
 * shows the bitmap and calls onLoaded or calls onLoadFaild. Both of those turn clicks back on and
 * store mIsLoadSuccess, which is the value the optional callback receives. The badge is chosen
 * separately by setUserType, and a shared touch listener darkens the picture while it is pressed.
 */
package com.obnetia.xiaoquan.common.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;

public class Avatar extends RelativeLayout{
	private static final String TAG = "Avatar";
	private Context mContext;
	private LayoutInflater mInflater;
	private CircleImageView mPic;
	ImageView biaozhi;
	private Utils.ImageSizeMode mImageSizeMode;
	private String mUrl;
	private boolean mIsLoadSuccess = false;
	private boolean mIsEnableAnimation = true;
	private ImageLoadCallback mCallback;
	/**
	 * Handle of the latest fetch, kept so the next setImageUrl can cancel it before starting a new
	 * one.
	 */
	private ImageLoader.ImageContainer mRequest;
	private int mUserType;
	public Avatar(Context context)
	{
		super(context);
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.control_avatar, this);	
		init(view);
	}
	public Avatar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.control_avatar, this);
		init(view);
	}
	
	/**
	 * Must run after inflation because both lookups read the inflated children; clicks stay off
	 * until a picture loads, and press-darkening is on by default.
	 */
	private void init(View view)
	{
		mPic = (CircleImageView) view.findViewById(R.id.control_pic);
		biaozhi = (ImageView) this.findViewById(R.id.biaozhi);
		onPreLoad();
		enableClickEffect(true);
	}
	
	/**
	 * Same badge mapping as the instance method, for badge views outside this control; type 1 and
	 * any unlisted value get the transparent colour, so type 3, for example, shows no badge.
	 */
	public static void setUserType(ImageView biaozhi, int userType){
		switch(userType){
			case 1:
				biaozhi.setImageResource(R.color.trans);
				break;
			case 2:
				biaozhi.setImageResource(R.drawable.ic_user_type_2);
				break;
			case 99:
				biaozhi.setImageResource(R.drawable.ic_user_type_99);
				break;
			case 100:
				biaozhi.setImageResource(R.drawable.ic_user_type_100);
				break;
			case 101:
				biaozhi.setImageResource(R.drawable.ic_user_type_101);
				break;
			case 102:
				biaozhi.setImageResource(R.drawable.ic_user_type_102);
				break;
			default:
				biaozhi.setImageResource(R.color.trans);
				break;
		}
	}
	
	public void setUserType(int userType){
		mUserType = userType;
		// Clears any earlier bitmap before the resource for the new type is set.
		biaozhi.setImageBitmap(null);
		switch(userType){
			case 1:
				biaozhi.setImageResource(R.color.trans);
				break;
			case 2:
				biaozhi.setImageResource(R.drawable.ic_user_type_2);
				break;
			case 99:
				biaozhi.setImageResource(R.drawable.ic_user_type_99);
				break;
			case 100:
				biaozhi.setImageResource(R.drawable.ic_user_type_100);
				break;
			case 101:
				biaozhi.setImageResource(R.drawable.ic_user_type_101);
				break;
			case 102:
				biaozhi.setImageResource(R.drawable.ic_user_type_102);
				break;
			default:
				biaozhi.setImageResource(R.color.trans);
				break;
		}
	}
	
	public void setImageUrl(String picUrl, Utils.ImageSizeMode mode)
	{
		setImageUrl(picUrl, mode, null);
	}
	
	public void setImageUrl(final String picUrl, Utils.ImageSizeMode mode, final ImageLoadCallback callback)
	{
		// The placeholder goes up first so that an empty URL, a null mode or a pending request
		// never leaves the previous picture showing.
		mPic.setImageBitmap(new BitmapCache().getBitmapFromResource(R.drawable.ic_anoymous));
		if (mRequest != null)
			mRequest.cancelRequest();

		// On this early return mUrl and mImageSizeMode keep their old values and the callback
		// never fires.
		if (TextUtils.isEmpty(picUrl) || mode == null)
		{
			return;
		}
		onLoading();
		mUrl = picUrl;
		mImageSizeMode = mode;
		// A new loader is built on every call, over the shared request queue tagged with TAG and a
		// fresh BitmapCache.
		ImageLoader imageLoader = new ImageLoader(GlobalApplication.getInstance().getRequestQueue(TAG), new BitmapCache());
		
		ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer imageContainer,
					boolean immediate) {
				Bitmap bitmap = imageContainer.getBitmap();
				// Volley first answers synchronously with the cached bitmap or null; a null keeps
				// the placeholder and holds back the callback until a real bitmap arrives.
				if (bitmap == null)
				{
					mPic.setImageBitmap(new BitmapCache().getBitmapFromResource(R.drawable.ic_anoymous));
				}
				else {
					mPic.setImageBitmap(bitmap);
					onLoaded();
				}
				if (callback != null && bitmap != null)
				{
					// mIsLoadSuccess is true here because onLoaded has just set it.
					callback.onLoad(mIsLoadSuccess);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the callback receives false, which onLoadFaild has just stored.
				onLoadFaild();
				if (callback != null)
				{
					callback.onLoad(mIsLoadSuccess);
				}
			}
			
		};
		
		// The request uses the sized URL, while mUrl keeps the URL as it was passed in.
		String url = Utils.getHeadUrl(picUrl, mode);
		mRequest = imageLoader.get(url, listener);
	}
	
	private void onPreLoad()
	{
		mPic.setClickable(false);
	}
	
	private void onLoading()
	{
		mPic.setClickable(false);
		mIsLoadSuccess = false;
	}
	
	
	private void onLoaded()
	{
		mPic.setClickable(true);
		// The badge is made visible only once a picture has loaded.
		biaozhi.setVisibility(VISIBLE);
		mIsLoadSuccess = true;
	}
	
	private void onLoadFaild()
	{
		mIsLoadSuccess = false;
		mPic.setClickable(true);
		LogUtil.d("mb", "onLoadFaild");
	}
	
	public void setBackgroundResource(int id)
	{
		mPic.setBackgroundResource(id);
	}
	
	public void setOnPicClickListener(OnClickListener event)
	{
		mPic.setOnClickListener(event);
	}

	public void enableAnimation(boolean enable)
	{
		mIsEnableAnimation = enable;
	}
	
	public void enableClickEffect(boolean val)
	{
		if (mPic != null)
		{
			if (val)
			{
				// Passing false removes whatever touch listener the picture has, not only this
				// one.
				mPic.setOnTouchListener(VIEW_TOUCH_DARK);
			}
			else {
				mPic.setOnTouchListener(null);
			}
		}
	}
	
	// Darkens the touched view while pressed and restores it on release or cancel.
	public final static OnTouchListener VIEW_TOUCH_DARK = new OnTouchListener() {
		public final static float DARKEN = 50;

		// A 4x5 colour matrix that subtracts DARKEN from red, green and blue and leaves alpha
		// alone; a pixel of (200, 120, 30) becomes (150, 70, 0) after clamping.
		public final float[] BT_SELECTED = new float[] { 1, 0, 0, 0, -DARKEN,
				0, 1, 0, 0, -DARKEN, 0, 0, 1, 0, -DARKEN, 0, 0, 0, 1, 0 };

		// Identity matrix, used to undo the darkening on release or cancel.
		public final float[] BT_NOT_SELECTED = new float[] { 1, 0, 0, 0, 0, 0,
				1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0 };

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				if (v instanceof ImageView) {
					ImageView imageView = (ImageView) v;
					imageView.setDrawingCacheEnabled(true);
					imageView.setColorFilter(new ColorMatrixColorFilter(
							BT_SELECTED));
				} else {
					// For views that are not ImageViews the background drawable is tinted instead,
					// so such a view needs a background.
					Drawable drawable = v.getBackground();
					drawable.setColorFilter(new ColorMatrixColorFilter(
							BT_SELECTED));
					v.setBackgroundDrawable(drawable);
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP
					|| event.getAction() == MotionEvent.ACTION_CANCEL) {

				if (v instanceof ImageView) {
					ImageView imageView = (ImageView) v;
					imageView.setColorFilter(new ColorMatrixColorFilter(
							BT_NOT_SELECTED));
				} else {
					Drawable drawable = v.getBackground();
					drawable.setColorFilter(new ColorMatrixColorFilter(
							BT_NOT_SELECTED));
					v.setBackgroundDrawable(drawable);
				}

			}
			// Returning false leaves the event unconsumed, so the view's own click handling still
			// runs.
			return false;
		}
	};

	public interface ImageLoadCallback
	{
		public void onLoad(boolean isSuccess);
	}
}
