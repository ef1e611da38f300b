/*
 * Vertical, horizontally centered loading panel that inflates a spinner plus a tip text. At
 * construction, the tip is picked at random from numbered string resources. The spinner can be
 * hidden or shown on its own, and the tip can be replaced by text or a resource id.
 */
package com.obnetia.xiaoquan.common.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnetia.xiaoquan.R;

import java.util.Random;

public class Loading extends LinearLayout {

    private LayoutInflater mInflater;
    private View mLoading;
    private TextView mText;

    public Loading(Context context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.control_loading, this);
        mLoading = view.findViewById(R.id.control_loading);
        mText = (TextView) view.findViewById(R.id.control_loading_tip);
        // Each new instance shows a different random tip, chosen at construction.
        mText.setText(getRandamTip(context));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.control_loading, this);
        mLoading = view.findViewById(R.id.control_loading);
        mText = (TextView) view.findViewById(R.id.control_loading_tip);
        mText.setText(getRandamTip(context));
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    // picks one of the string resources control_loading_tip_0 .. control_loading_tip_12
    private String getRandamTip(Context context) {
        Random rand = new Random();
        // nextInt(13) yields 0 through 12 inclusive, one index per tip resource.
        int n = rand.nextInt(13);
        // The resource is found by name at runtime, so every name from the suffix 0 through 12 has
        // to exist as a string resource.
        int resId = context.getResources().getIdentifier("control_loading_tip_" + n, "string", context.getPackageName());
        return context.getResources().getString(resId);
    }

    public void hideLoading(){
        // Only the spinner is hidden; the tip text stays visible.
        mLoading.setVisibility(View.GONE);
    }

    public void showLoading(){
        mLoading.setVisibility(View.VISIBLE);
    }

    public void setText(String text) {
        // Replaces the random tip chosen at construction.
        mText.setText(text);
    }

    public void setText(int resId) {
        mText.setText(resId);
    }
}
