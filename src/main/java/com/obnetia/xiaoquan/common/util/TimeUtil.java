/*
 * Gives time helpers based on the device clock and default time zone: the start of the current
 * local day, today and yesterday checks, and Chinese relative-time labels for lists and refresh
 * headers. Both label methods accept seconds or milliseconds and compare against today's local
 * midnight from getTodayStartTime.
 */
package com.obnetia.xiaoquan.common.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    private final static long ONE_MINUTE = 60000L;
    private final static long ONE_HOUR = 3600000L;
    public static long ONE_DAY_MS = 86400000L;
    private final static long ONE_DAY = 86400000L;
    /**
     * Set when the class loads and refreshed by every getTimeStr call.
     */
    private static long mTodayTime = getTodayStartTime();
    private final static long SEVEN_DAY = 604800000L;

    /**
     * Rebuilds the current date with the time fields at zero, giving local midnight in
     * milliseconds.
     */
    public static long getTodayStartTime() {
        Date now = new Date(System.currentTimeMillis());
        long todayTime = new Date(now.getYear(), now.getMonth(), now.getDate()).getTime();
        return todayTime;
    }

    public static long getHour() {
        Date now = new Date(System.currentTimeMillis());
        return now.getHours();
    }

    public static long getMinutes() {
        Date now = new Date(System.currentTimeMillis());
        return now.getMinutes();
    }

    public static boolean isToday(long time) {
        long diff = time - getTodayStartTime();
        if (diff >= 0 && diff < ONE_DAY_MS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shifting by one day turns the range test into [midnight minus one day, midnight).
     */
    public static boolean isYesterday(long time) {
        long diff = time - getTodayStartTime() + ONE_DAY_MS;
        if (diff >= 0 && diff < ONE_DAY_MS) {
            return true;
        } else {
            return false;
        }
    }

    public static String getTimeStr(long lastTime) {
        String timeStr = "";
        // Values below 10^12 are taken as seconds: 1600000000 becomes 1600000000000 ms.
        if (lastTime < 1000000000000l) {
            lastTime = lastTime * 1000;
        }
        long passTime = System.currentTimeMillis() - lastTime;
        mTodayTime = getTodayStartTime();
        // Distance back from today's midnight, used for the day count once an item is at least 24
        // hours old.
        long yesterdayPassTime = mTodayTime - lastTime;
        // Future timestamps give a negative passTime and also show 刚刚.
        if (passTime < ONE_MINUTE) {
            timeStr = "刚刚";
        } else if (passTime < ONE_HOUR) {
            timeStr = (passTime / ONE_MINUTE) + "分钟前";
        } else if (passTime < ONE_DAY) {
            timeStr = (passTime / ONE_HOUR) + "小时前";
        } else if (yesterdayPassTime < SEVEN_DAY) {
            // The day count is rounded up: at 10:00, an item 30 hours old is 20 hours before
            // midnight, so ceil(20/24) gives 1天前.
            int difDays = (int)Math.ceil(yesterdayPassTime / (double) ONE_DAY_MS);
            if (difDays <= 0) {
                difDays = 1;
            }
            timeStr = difDays + "天前";
        } else {
            // Items more than seven days before today's midnight show a plain date instead.
            timeStr = DateFormat.format("yyyy-M-dd", lastTime).toString();
        }

        return timeStr;
    }

    public static String getTimeStrOnRefresh(long lastTime) {
        String timeStr = "";
        if (lastTime < 1000000000000l) {
            lastTime = lastTime * 1000;
        }
        // Only timestamps within today get a relative label; any other day, including a later one,
        // shows the full date.
        if (isToday(lastTime)) {
            long monthPassTime = System.currentTimeMillis() - lastTime;
            if (monthPassTime < ONE_MINUTE) {
                timeStr = "刚刚";
            } else if (monthPassTime < ONE_HOUR) {
                timeStr = (monthPassTime / ONE_MINUTE) + "分钟前";
            } else {
                timeStr = (monthPassTime / ONE_HOUR) + "小时前";
            }
        } else {
            timeStr = DateFormat.format("yyyy-MM-dd", lastTime).toString();
        }

        return timeStr;
    }

    public static String getCurrentDayTime() {
        SimpleDateFormat simpleDate = new SimpleDateFormat("HH:mm");
        String nowTime = simpleDate.format(new Date());
        return nowTime;
    }

    public static String getTime() {
        // Uses a fixed Chinese locale, unlike getCurrentDayTime, which uses the default locale.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        String time = df.format(new Date());
        return time;
    }

}
