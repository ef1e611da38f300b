/*
 * Schedules and cancels two daily broadcast alarms. setAlarmTask(Context) registers one alarm per
 * action: the first window starts at hour 4 and the second at hour 19. Each fires at a random time
 * inside a two-hour window and repeats every 24 hours. clearAlarmTask cancels them by rebuilding
 * matching PendingIntents for the same actions. The overload taking a delay sets a one-shot alarm
 * instead, and printAlarmTaskTime only logs a sample random time.
 */
package com.obnetia.xiaoquan.common.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * 闹钟使用
 * 
 */
public class AlarmMessageUtil {

	private static final int START_ALARM_HOUR_0 = 4;
	private static final int START_ALARM_HOUR_1 = 19;
	/**
	 * One day in milliseconds is 86,400,000, which fits in an int. It is the repeat interval
	 * passed to setRepeating.
	 */
	private static final int ONE_DAY_STEEP = 1000 * 60 * 60 * 24;
	private static final String TAG = "AlarmMessageUtil";
	
	public static void setAlarmTask(Context context) {
		setAlarmTaskByTime(context, "com.obnetia.nanpa.alarmpull.action.MESSAGE0", START_ALARM_HOUR_0);
		setAlarmTaskByTime(context, "com.obnetia.nanpa.alarmpull.action.MESSAGE1", START_ALARM_HOUR_1);
	}
	
	/**
	 * 使用传入的时间
	 * 
	 * @param context
	 * @param action
	 * @param time 单位 ms 毫秒
	 */
	public static void setAlarmTask(Context context, String action, long time) {
		Intent intent = new Intent(action);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so if the device is asleep the broadcast arrives when it
		// next wakes.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + time,  pendingIntent);
	}
	
	private static void setAlarmTaskByTime(Context context, String action, int startHour) {
		Intent intent = new Intent(action);

		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

		// 一天中随机的一个小时（0或者1，再加上上面的正式精确时间）
		int randomHour = (int) (Math.random() * 2);

		// 一小时中的某一分
		int randomMinute = (int) (Math.random() * 60);
		
		// 一分中的某一秒
		int randomSecond = (int) (Math.random() * 60);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// The start hour plus 0 or 1, with a random minute and second. For example, start 4,
		// randomHour 1, minute 30 and second 5 gives 05:30:05 today.
		calendar.set(Calendar.HOUR_OF_DAY, startHour + randomHour);
		calendar.set(Calendar.MINUTE, randomMinute);
		calendar.set(Calendar.SECOND, randomSecond);
		// If today's target has already passed, the first trigger moves to tomorrow so the alarm
		// does not fire at once. For example, at 21:00 a target of 19:40 is moved to the next day.
		if (calendar.getTimeInMillis() < System.currentTimeMillis())
			calendar.add(Calendar.DAY_OF_MONTH, 1);

		LogUtil.d(TAG, "setAlarmTaskByTime randomHour: " + (startHour + randomHour) + ", randomMinute: " + randomMinute + ", randomSecond: " + randomSecond);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The same action, request code 0 and no flags give a matching PendingIntent, so calling
		// this again replaces the earlier alarm for that action.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), ONE_DAY_STEEP, sender);
	}

	public static void clearAlarmTask(Context context) {
		clearAlarmTaskByTime(context, "com.obnetia.nanpa.alarmpull.action.MESSAGE0");
		clearAlarmTaskByTime(context, "com.obnetia.nanpa.alarmpull.action.MESSAGE1");
	}

	private static void clearAlarmTaskByTime(Context context, String action) {
		Intent iIntent = new Intent(action);
		PendingIntent iSender = PendingIntent.getBroadcast(context, 0, iIntent,
				0);

		LogUtil.d(TAG, "clear alarm action: " + action);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// cancel matches by Intent equality, so a newly built Intent with the same action removes
		// the alarm set earlier.
		alarmManager.cancel(iSender);
	}
	
	public static void printAlarmTaskTime(Context context) {
		// 一天中随机的一个小时（0或者1，再加上START_ALARM_HOUR_0这个正式精确时间）
		int randomHour = (int) (Math.random() * 2);

		// 一小时中的某一分
		int randomMinute = (int) (Math.random() * 60);
		
		// 一分中的某一秒
		int randomSecond = (int) (Math.random() * 60);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, START_ALARM_HOUR_0 + randomHour);
		calendar.set(Calendar.MINUTE, randomMinute);
		calendar.set(Calendar.SECOND, randomSecond);

		LogUtil.d(TAG, "------------- random: " + Math.random());
		LogUtil.d(TAG, "setAlarmTaskByTime randomHour: " + (START_ALARM_HOUR_0 + randomHour) + ", randomMinute: " + randomMinute + ", randomSecond: " + randomSecond);
	}
}
