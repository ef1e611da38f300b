/*
 * Base activity that adds one reusable loading dialog, built on first show and kept for the
 * activity's lifetime.
 */
package com.obnetia.xiaoquan.common.base;

import android.app.Activity;
import android.app.Dialog;

import com.obnetia.xiaoquan.R;

public class BaseAC extends Activity {

    private Dialog mProgressDialog;

    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(this, R.style.dialog_loading_style);
            mProgressDialog.setContentView(R.layout.dialog_loading);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        // Nothing is shown while the activity is finishing, and a dialog already on screen is not
        // shown a second time.
        if (!isFinishing() && !mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
