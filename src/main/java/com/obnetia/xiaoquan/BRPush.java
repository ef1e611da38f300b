/*
 * Handles push broadcasts. For action 10001 it turns the payload bytes into a JSON string and acts
 * on its "type": message types send a refresh broadcast if ACMain is on top, "link" types open the
 * data string through ActionEnter, and "app.ver" types run an update check. Afterwards, if the
 * user is logged in, the message "code" is sent back to the server as "msg.push.roger", and the
 * response is ignored.
 */
package com.obnetia.xiaoquan;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.obnetia.xiaoquan.common.util.ActionEnter;
import com.obnetia.xiaoquan.common.util.LogUtil;
import com.obnetia.xiaoquan.common.util.UpdateUtil;
import com.obnetia.xiaoquan.common.util.Utils;
import com.obnetia.xiaoquan.common.util.http.ApiCallback;
import com.obnetia.xiaoquan.common.util.http.GsonRequest;
import com.obnetia.xiaoquan.common.util.http.RequestFactory;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BRPush extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		LogUtil.d("push_reciever", "onReceive() action=" + bundle.getInt("action"));
	 
		// Only action 10001 is handled; any other action is logged and dropped.
		switch (bundle.getInt("action")) {
		case 10001: 
			byte[] data = bundle.getByteArray("payload");
			if (data == null)
				return;

			// The bytes are decoded with the platform default charset.
			String message = new String(data);
			LogUtil.d("push_reciever", "data =" + message);
			handleAction(context, message);
			break;

		default:
			break;
		}
	}
	
	private void handleAction(Context context, String message){
		JsonObject mainJo = GlobalApplication.getGson().fromJson(message, 
				new TypeToken<JsonObject>(){}.getType());
		
		String code = mainJo.get("code").getAsString();
		String type = mainJo.get("type").getAsString();
		// These are substring checks tried in order, so a type that matches more than one branch
		// takes only the first.
		if (type.contains("msg.my") || type.contains("msg.sys")) {
			mainJo.getAsJsonObject("data");
		
			// If ACMain is not the top activity, nothing is refreshed; the acknowledgement below
			// is still sent.
			if(isForeground(context, ACMain.class.getName())){
				Intent it = new Intent(ACMain.REFRESH_MSG);
				context.sendBroadcast(it);
			}
			
		} else if (type.contains("link")) {
			String data = mainJo.get("data").getAsString();
			ActionEnter.goWithoutActivity(context, data);

		} else if (type.contains("app.ver")){
			UpdateUtil.checkUpdate(context, false);
		}
		
		// 回流消息
		rogerMsgId(context, code);
	}
	
	// 回流
	private void rogerMsgId(Context context, final String code){
		if(Utils.isLogined()){
			// The handler uses the looper of the thread running onReceive, so the request is built
			// after the current message has been handled.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					JSONObject json2 = new JSONObject();
					try {
						json2.put("code", code);
					} catch (JSONException e) {
						// If the code cannot be added, makeHttpParams receives null instead of an
						// object.
						json2 = null;
					}
					JSONObject jsonObject = Utils.makeHttpParams("msg.push.roger", json2);
					// The user's token goes in the query string, and the callback is empty, so
					// failures are neither reported nor retried.
					GsonRequest<String> req = RequestFactory.newInstance().createPost(context, Config.getHostAPI() + "?token=" + Utils.getCurrentUser(context).getToken(), jsonObject, new TypeToken<String>(){}.getType(),
							new ApiCallback<String>() {
								@Override
								public void handleResult(String response, VolleyError volleyError) {
								}
							});
					GlobalApplication.getInstance().addToRequestQueue(req); 
				}
			});
		}
	}
	
	// 判断当前activity是否在前台
	private boolean isForeground(Context context, String activityName) {
		boolean isForeground = false; 
		// A null context or an empty name gives false.
		if (context == null || TextUtils.isEmpty(activityName)) return isForeground;
		
		ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
		// Fetches only the front task and compares the full class name of its top activity.
		List<ActivityManager.RunningTaskInfo> list = activityMgr.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			ComponentName cpn = list.get(0).topActivity;
			isForeground = (activityName.equals(cpn.getClassName()))? true : false;
		}
		return isForeground;
	}
	
}
