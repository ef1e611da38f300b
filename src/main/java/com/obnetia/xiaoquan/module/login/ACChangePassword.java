/*
 * Shows the change-password screen: it sets the ac_change_password layout and binds its views with
 * ButterKnife, and does nothing else.
 */
package com.obnetia.xiaoquan.module.login;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.base.BaseAC;

public class ACChangePassword extends BaseAC {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_change_password);
        ButterKnife.bind(this);
    }

}
