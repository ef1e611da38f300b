/*
 * FragmentActivity base with no added behaviour.
 */
package com.obnetia.xiaoquan.common.base;

import android.support.v4.app.FragmentActivity;

public class BaseFRAC extends FragmentActivity {
}
