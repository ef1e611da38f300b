/*
 * Base fragment that only adds a public first-show flag, false by default.
 */
package com.obnetia.xiaoquan.common.base;

import android.support.v4.app.Fragment;

public class BaseFR extends Fragment {

    public boolean mIsFirstShowPage = false;
}
