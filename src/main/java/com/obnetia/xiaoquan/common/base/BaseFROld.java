/*
 * Fragment base with empty resume, pause and refresh hooks for subclasses to override and a
 * created flag set from outside. It also has a loading dialog that works like the activity base's
 * but is built on the host activity.
 */
package com.obnetia.xiaoquan.common.base;

import android.app.Dialog;
import android.support.v4.app.Fragment;

import com.obnetia.xiaoquan.R;

public class BaseFROld extends Fragment {

    /**
     * Protected flag left to subclasses; nothing in this class reads or writes it.
     */
    protected boolean isInit = false;

    private boolean mIsCreate = false;

    private Dialog mProgressDialog;

    public void frResume() {
    }

    public void frPause() {
    }

    public void doRefresh() {
    }

    public void setIsCreate(boolean isCreate) {
        mIsCreate = isCreate;
    }

    public boolean isCreate() {
        return mIsCreate;
    }

    public void showProgressDialog() {
        // Without an attached, live activity there is no context for the dialog, so the call
        // returns without showing anything.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new Dialog(getActivity(), R.style.dialog_loading_style);
            mProgressDialog.setContentView(R.layout.dialog_loading);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}
