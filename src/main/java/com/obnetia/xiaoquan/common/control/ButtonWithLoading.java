/*
 * Button control that lays a progress spinner and a failure icon over a text button and switches
 * between them through onPreLoad, onLoading, onLoaded and onLoadFaild. The text and style setters
 * forward to the inner button. The text resource id is remembered so that onPreLoad can restore
 * the label that onLoading and onLoadFaild clear.
 */
package com.obnetia.xiaoquan.common.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obnetia.xiaoquan.R;

public class ButtonWithLoading extends RelativeLayout{
	private LayoutInflater mInflater;
	private Button mBtn;
	private ProgressBar mLoading;
	private View mFailIcon;
	/**
	 * String resource id last passed to setText; 0 means none was set, so onPreLoad leaves the
	 * text alone.
	 */
	private int mText;
	
	public ButtonWithLoading(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.control_button_with_loading, this);
		mBtn = (Button) view.findViewById(R.id.btn);
		mLoading = (ProgressBar) view.findViewById(R.id.control_loading);
		mFailIcon = view.findViewById(R.id.control_fail);
		
	}
	
	public ButtonWithLoading(Context context)
	{
		super(context);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.control_button_with_loading, this);
		mBtn = (Button) view.findViewById(R.id.btn);
		mLoading = (ProgressBar) view.findViewById(R.id.control_loading);
		mFailIcon = view.findViewById(R.id.control_fail);
	}

	@Override
	public void setBackgroundColor(int color)
	{
		mBtn.setBackgroundColor(color);
	}
	
	@Override
	public void setBackgroundResource(int id)
	{
		mBtn.setBackgroundResource(id);
	}
	public void setText(int text)
	{
		mBtn.setText(text);
		mText = text;
	}
	public void setTextColor(int color)
	{
		mBtn.setTextColor(color);
	}
	public void setTextSize(int size)
	{
		// Size is read in raw pixels, not scaled pixels.
		mBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
	
	public void onPreLoad()
	{
		mLoading.setVisibility(View.GONE);
		mFailIcon.setVisibility(View.GONE);
		mBtn.setVisibility(View.VISIBLE);
		mBtn.setEnabled(true);
		if (mText != 0)
		{
			setText(mText);
		}
	}
	
	public void onLoading()
	{
		mLoading.setVisibility(View.VISIBLE);
		mFailIcon.setVisibility(View.GONE);
		mBtn.setText("");
		mBtn.setEnabled(false);
	}
	
	public void onLoaded()
	{
		mLoading.setVisibility(View.GONE);
		mFailIcon.setVisibility(View.GONE);
		mBtn.setEnabled(true);
		// Fades the whole control from full alpha to 0.1 over 300 ms and then hides it as
		// INVISIBLE, which keeps its layout space; because fillAfter is false, the alpha resets
		// once the fade ends.
		Animation disappearAnim = new AlphaAnimation(1, 0.1f);
		disappearAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ButtonWithLoading.this.setVisibility(View.INVISIBLE);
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
		mBtn.setText("");
		// The text stays empty on failure, so only the fail icon shows until onPreLoad restores
		// the label.
		mBtn.setEnabled(true);
	}

	public void setOnClickListener(OnClickListener event)
	{
		mBtn.setOnClickListener(event);
	}
}
