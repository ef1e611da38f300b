/*
 * Shows short or long toasts from a string resource id or from text, plus an error toast pinned
 * near the top of the screen. Overloads without a Context fall back to the application context
 * from GlobalApplication.
 */
package com.obnetia.xiaoquan.common.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.obnetia.xiaoquan.GlobalApplication;

public class ToastMaker {
	
	public static void showToast(Context context, int stringId) {
		Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Using the application context lets callers that hold no Activity still show a toast.
	 */
	public static void showToast(int stringId) {
		showToast(GlobalApplication.getInstance().getApplicationContext(), stringId);
	}
	
	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public static void showToast(String text) {
		showToast(GlobalApplication.getInstance().getApplicationContext(), text);
	}
	
	public static void showToastLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	
	public static void showToastLong(String text) {
		showToastLong(GlobalApplication.getInstance().getApplicationContext(), text);
	}
	
	public static void showError(Context context, String error) {
		Toast toast = Toast.makeText(context, error, Toast.LENGTH_LONG);
		// Anchors the toast to the top of the screen, 50 dp down, converted to pixels by
		// Utils.dip2px.
		toast.setGravity(Gravity.TOP, 0, Utils.dip2px(50.0F));
		toast.show();
	}
	
	public static void showNullError(Context context) {
		showError(context, "当前页面还没有数据哦~");
	}
	
}
