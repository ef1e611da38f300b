/*
 * Button control that switches between an icon button, a progress spinner and a failure icon as a
 * request moves through its states. Callers drive it in order: onPreLoad sets the idle look,
 * onLoading shows the spinner and disables the button, and then onLoaded or onLoadFaild reports
 * the outcome. onHied jumps straight to the finished look. mIsFemale, set by onPreLoad or onHied,
 * picks between two icon families, and onLoaded's animation reads it again later, so that
 * animation uses whichever value was stored last.
 */
package com.obnetia.xiaoquan.common.control;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.util.image.BitmapCache;

public class ButtonHi extends RelativeLayout{
	private LayoutInflater mInflater;
	private ImageView mBtn;
	private ProgressBar mLoading;
	private View mFailIcon;
	private boolean mIsFemale;
	
	public ButtonHi(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.control_button_hi, this);
		mBtn = (ImageView) view.findViewById(R.id.btn);
		mLoading = (ProgressBar) view.findViewById(R.id.control_loading);
		mFailIcon = view.findViewById(R.id.control_fail);
		
	}
	
	public ButtonHi(Context context)
	{
		super(context);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.control_button_hi, this);
		mBtn = (ImageView) view.findViewById(R.id.btn);
		mLoading = (ProgressBar) view.findViewById(R.id.control_loading);
		mFailIcon = view.findViewById(R.id.control_fail);
	}

	/**
	 * This overload pads only the inner icon button, by the same amount on all four sides; the
	 * layout's own padding is untouched.
	 */
	public void setPadding(int number){
		this.mBtn.setPadding(number, number, number, number);
	}

	
	public void onPreLoad(boolean isFemale)
	{
		this.mIsFemale = isFemale;
		mLoading.setVisibility(View.GONE);
		mFailIcon.setVisibility(View.GONE);
		mBtn.setVisibility(View.VISIBLE);
		mBtn.setEnabled(true);
		// Here the background follows mIsFemale, while the other overload accepts any background
		// resource id.
		mBtn.setBackgroundResource(mIsFemale?R.drawable.btn_selector_hi_female:R.drawable.btn_selector_hi);
		mBtn.setImageBitmap(new BitmapCache().getBitmapFromResource(mIsFemale?R.drawable.icon_hi_gou:R.drawable.icon_hi_da));
	}

	public void onPreLoad(boolean isFemale, int bgId)
	{
		this.mIsFemale = isFemale;
		mLoading.setVisibility(View.GONE);
		mFailIcon.setVisibility(View.GONE);
		mBtn.setVisibility(View.VISIBLE);
		mBtn.setEnabled(true);
		mBtn.setBackgroundResource(bgId);
		mBtn.setImageBitmap(new BitmapCache().getBitmapFromResource(mIsFemale?R.drawable.icon_hi_gou:R.drawable.icon_hi_da));
	}

	public void onLoading()
	{
		mLoading.setVisibility(View.VISIBLE);
		mFailIcon.setVisibility(View.GONE);
		mBtn.setEnabled(false);
		// Clearing the icon leaves the spinner as the only visible content while the request runs.
		mBtn.setImageBitmap(null);

	}

	public void onHied(boolean isFemale)
	{
		this.mIsFemale = isFemale;

		mLoading.setVisibility(View.GONE);
		mFailIcon.setVisibility(View.GONE);
		// Disabled, so the inner button takes no further clicks once it shows the finished state.
		mBtn.setEnabled(false);
		mBtn.setImageBitmap(null);
		// The finished icon goes into the background and the foreground bitmap stays cleared,
		// unlike the idle look, which uses both layers.
		mBtn.setBackgroundDrawable(new BitmapDrawable(new BitmapCache().getBitmapFromResource(mIsFemale?R.drawable.icon_hi_gou_ed:R.drawable.icon_hi_da_ed)));
	}

	public void onLoaded()
	{
		mLoading.setVisibility(View.GONE);
		mFailIcon.setVisibility(View.GONE);
		mBtn.setEnabled(false);
		// Two 300 ms fades run one after the other on the whole control, from 1 to 0 and then from
		// 0 to 1.1; both use setFillAfter(false), so the control drops back to its normal alpha
		// after each fade.
		Animation disappearAnim = new AlphaAnimation(1, 0);
		final Animation appearAnim = new AlphaAnimation(0, 1.1f);
		appearAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Restores the visibility that was set to INVISIBLE when the fade-out ended.
				ButtonHi.this.setVisibility(View.VISIBLE);
			}
		});

		appearAnim.setDuration(300);
		appearAnim.setFillAfter(false);
		
		// Fade out, swap to the "done" background, then fade back in.
		disappearAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ButtonHi.this.setVisibility(View.INVISIBLE);
				mBtn.setBackgroundDrawable(new BitmapDrawable(
						new BitmapCache().getBitmapFromResource(mIsFemale?R.drawable.icon_hi_gou_ed:R.drawable.icon_hi_da_ed)));
				ButtonHi.this.startAnimation(appearAnim);

			}
		});
		
		disappearAnim.setDuration(300);
		disappearAnim.setFillAfter(false);
		
		this.startAnimation(disappearAnim);

	}

	public void onLoadFaild()
	{
		mLoading.setVisibility(View.GONE);
		mFailIcon.setVisibility(View.VISIBLE);
		// The button is enabled again so a further click is accepted; the icon cleared by
		// onLoading stays cleared.
		mBtn.setEnabled(true);
	}


	public void setOnClickListener(OnClickListener event)
	{
		// The listener goes on the inner button, not on this layout.
		mBtn.setOnClickListener(event);
	}
}
