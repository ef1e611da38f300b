/*
 * Turns a "type|data" link string into an activity launch. go and goWithoutActivity split the
 * string and dispatch on the numeric type to one go* method each, passing an ispush flag. With
 * ispush false, the context must be an Activity, because the detail, topic, school and new-post
 * launches cast it to apply a slide-in animation. With ispush true, the intent gets
 * FLAG_ACTIVITY_NEW_TASK, so it can be started from a non-Activity context.
 */
package com.obnetia.xiaoquan.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnetia.xiaoquan.ACWebview;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.module.detail.ACPostDetail;
import com.obnetia.xiaoquan.module.detail.ACUserProfile;
import com.obnetia.xiaoquan.module.inside.ACInsideForSearch;
import com.obnetia.xiaoquan.module.post.ACNewPost;

public class ActionEnter {

	/**
	 * linkStr 格式: "类型|数据"
	 * 1 帖子详情, 2 话题, 3 学校, 4 用户主页, 5 网页, 6 带话题发帖
	 */
	public static void go(Activity context, String linkStr) {
		// split takes a regex, so the pipe is escaped. For example, "1|42" gives {"1","42"} and
		// sends post 42 to goDetail. A string without a pipe yields one element and is ignored. A
		// non-numeric type throws NumberFormatException.
		String[] data = linkStr.split("\\|");
		if (data.length > 1) {
			int type = Integer.parseInt(data[0]);
			String action_data = data[1];
			switch (type) {
			case 1:
				goDetail(context, action_data, false);
				break;
			case 2:
				goTopic(context, action_data, false);
				break;
			case 3:
				goSchool(context, action_data, false);
				break;
			case 4:
				goUserProfile(context, 0, action_data, false);
				break;
			case 5:
				goWeb(context, action_data, false);
				break;
			case 6:
				goSendWithTopic(context, action_data, false);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * The string must contain a pipe, because data[1] is read without checking how many parts the
	 * split produced.
	 */
	public static void goWithoutActivity(Context context, String linkStr) {
		String[] data = linkStr.split("\\|");
		int type = Integer.parseInt(data[0]);
		String action_data = data[1];
		switch (type) {
		case 1:
			goDetail(context, action_data, true);
			break;
		case 2:
			goTopic(context, action_data, true);
			break;
		case 3:
			goSchool(context, action_data, true);
			break;
		case 4:
			goUserProfile(context, 0, action_data, true);
			break;
		case 5:
			goWeb(context, action_data, true);
			break;
		case 6:
			goSendWithTopic(context, action_data, true);
			break;
		default:
			break;
		}
	}
	
	public static void goDetail(Context context, String post_id, boolean ispush) {
		Intent intent = new Intent(context, ACPostDetail.class);
		// The id is passed as an int, so post_id must parse as an integer, or
		// NumberFormatException is thrown before anything is launched.
		intent.putExtra("post_id", Integer.parseInt(post_id));
		if (ispush) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		// Only the non-push path casts to Activity. The animation override is called after
		// startActivity so that it applies to this transition.
		if (!ispush) {
			((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	public static void goTopic(Context context, String topic, boolean ispush) {
		Intent intent = new Intent(context, ACInsideForSearch.class);
		intent.putExtra("topic_name", topic);
		if (ispush) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		if (!ispush) {
			((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	public static void goSchool(Context context, String school_id, boolean ispush) {
		Intent intent = new Intent(context, ACInsideForSearch.class);
		intent.putExtra("school_id", Integer.parseInt(school_id));
		if (ispush) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		if (!ispush) {
			((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
	
	public static void goUserProfile(Context context, int user_id, String user_name, boolean ispush) {
		Intent intent = new Intent(context, ACUserProfile.class);
		// The dispatchers always pass 0 here, with the link data as user_name.
		intent.putExtra("user_id", user_id);
		intent.putExtra("user_name", user_name);
		if (ispush) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	public static void goWeb(Context context, String url, boolean ispush) {
		Intent intent = new Intent(context, ACWebview.class);
		// Each #ID# placeholder in the configured H5 template is replaced with the link data. For
		// example, template "h5?id=#ID#" with data "7" becomes "h5?id=7".
		intent.putExtra("url", GlobalApplication.getAppConfig(context).getH5_url().replace("#ID#", url));
		if (ispush) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	public static void goSendWithTopic(Context context, String topic, boolean ispush) {
		Intent intent = new Intent(context, ACNewPost.class);
		intent.putExtra("topic_name", topic);
		if (ispush) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
		if (!ispush) {
			((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		}
	}
}
