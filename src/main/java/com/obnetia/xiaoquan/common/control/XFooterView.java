/*
 * Footer row with a progress indicator and a hint text. setState picks the text from a table
 * indexed by the state constants, and show and hide toggle the whole row. Both constructors
 * inflate the layout into the view itself through init.
 */
package com.obnetia.xiaoquan.common.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnetia.xiaoquan.R;

/**
 * 列表底部的加载更多
 */
public class XFooterView extends LinearLayout {
    /**
     * Each constant is an index into HINTS, so these values and the table's order must stay in
     * step; a new state needs an entry there too.
     */
    public static final int STATE_LOADING = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_CLICK = 2;
    public static final int STATE_NOMORE = 3;
    public static final int STATE_NO_MY_MSG = 4;
    public static final int STATE_NO_SYS_MSG = 5;

    private static final int[] HINTS = {
            R.string.footer_hint_load_normal,
            R.string.footer_hint_load_ready,
            R.string.footer_hint_load_click,
            R.string.footer_hint_load_nomore,
            R.string.footer_hint_no_my_msg,
            R.string.footer_hint_no_sys_msg
    };

    private View mProgressBar;
    private TextView mHintView;

    public XFooterView(Context context) {
        super(context);
        init(context);
    }

    public XFooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.vw_footer, this);
        mProgressBar = findViewById(R.id.footer_progressbar);
        mHintView = (TextView) findViewById(R.id.footer_hint_text);
    }

    public void setState(int state) {
        // Out-of-range states leave the current display as it was, e.g. 6 or -1 changes nothing.
        if (state < 0 || state >= HINTS.length) {
            return;
        }
        // Only the loading state shows the progress indicator; every other state shows text only.
        mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
        mHintView.setText(HINTS[state]);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
