/*
 * Sends log hits to a server without blocking the caller. doLog and doClickLog put a URL into an
 * Intent extra and start this service. onStartCommand reads the URL back and queues a GET request
 * on the application-wide request queue. onBind returns null, so the service is reached only
 * through startService.
 */
package com.obnetia.xiaoquan.common.log;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.volley.Request.Method;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.http.MyJsonObjectRequest;

public class LogService extends Service {

	
	/**
	 * 统一的日志操作
	 * 
	 * @param context
	 * @param log_url
	 * 			日志的URL地址
	 */
	public static void doLog(Context context, String log_url) {
		Intent it = new Intent(context, LogService.class);
		it.putExtra("log_url", log_url);
		context.startService(it);
	}
	
	/**
	 * 点击了某个控件
	 * 
	 * @param context
	 * @param event
	 * 			控件的识别码，作为参数 "e" 写入日志URL
	 */
	public static void doClickLog(Context context, String event) {
		// The control id is added under the key "e" before getUrl is read, so the resulting URL
		// carries that id as a parameter.
		LogUrlFactory logUrlFactory = new LogUrlFactory();
		logUrlFactory.build("e", event);
		String log_url = logUrlFactory.getUrl();
		doLog(context, log_url);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system can pass a null intent when it restarts the service. That case, and an intent
		// without extras, sends nothing.
		if (intent != null && intent.getExtras()!=null) {
			Bundle bundle = intent.getExtras();
			String log_url = bundle.getString("log_url");
			sendLog(log_url);
			
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 发送数据到服务器
	 * @param log_url
	 */
	private void sendLog(final String log_url) {
		LogUtil.d("XQ_LOG", log_url);
		// Only the hit itself matters. No body is sent, and the last three arguments are passed as
		// null.
		JsonObjectRequest id_request = new MyJsonObjectRequest(Method.GET, log_url, null, null, null);

		GlobalApplication.getInstance().addToRequestQueue(id_request);
	}
}
