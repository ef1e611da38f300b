/*
 * Wraps Android SharedPreferences as a process-wide singleton holding the application context,
 * with string reads and writes on a default file, a separate public file, or any named file and
 * mode. Convenience overloads fill in the default file and mode and forward to the five-argument
 * putString and getString. Those two share a static map of weak references as an optional
 * in-memory cache, keyed by file name, mode and key joined together, while writes go to
 * preferences with a synchronous commit.
 */
package com.obnetia.xiaoquan.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SharedUtil {
	private final String TAG = "Shared";

	/**
	 * On Honeycomb and later the private mode is MODE_MULTI_PROCESS, so a later
	 * getSharedPreferences call reloads the file if another process changed it.
	 */
	public static final int SHARED_MODE_PRIVATE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
	private static final int SHARED_MODE_WORLD_READABLE = Context.MODE_WORLD_READABLE;
	private static final int SHARED_MODE_WORLD_WRITEABLE = Context.MODE_WORLD_WRITEABLE;

	private static final String SHARED_NAME_BASE = "base_shared";
	private static final String SHARED_NAME_TN_CONFIG = "pref_tn_config_name";

	public static final String SHARED_NAME_SETTINGS = "settings";
	public static final String SHARED_NAME_LOGS = "logs";
	public static final String SHARED_NAME_LOG_EVENT_LIST = "log_event_list";
	public static final String SHARED_NAME_NEWS_READ_LIST = "news_read_list";
	
	private Context mContext;

	/**
	 * Keeps the application context rather than the given one, so the singleton holds no Activity.
	 */
	private SharedUtil(Context ctx) {
		mContext = ctx.getApplicationContext();
	}
	
	private static SharedUtil mInstance = null;
	public static synchronized SharedUtil getInstance(Context ctx) {
		if(mInstance == null)
			mInstance = new SharedUtil(ctx);
		return mInstance;
	}

	/**
	 * Writes to the separate tn config file instead of the default one.
	 */
	public void putPublicString(String key, String value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			putString(SHARED_NAME_TN_CONFIG, SHARED_MODE_PRIVATE, key, value);
		} else {
			putString(SHARED_NAME_TN_CONFIG, SHARED_MODE_PRIVATE, key, value);
		}
	}
	
	public void putString(String key, String value) {
		putString(SHARED_NAME_BASE, SHARED_MODE_PRIVATE, key, value, false);
	}
	
	public void putString(String key, String value, boolean toCache) {
		putString(SHARED_NAME_BASE, SHARED_MODE_PRIVATE, key, value, toCache);
	}
	
	public void putString(String name, int mode, String key, String value) {
		putString(name, mode, key, value, false);
	}
	
	/**
	 * Weak references let the collector drop cached strings at any time; a dropped or empty entry
	 * is treated as a miss by getString.
	 */
	private static HashMap<String, WeakReference<String>> mCacheString = new HashMap<String, WeakReference<String>>();
	public void putString(String name, int mode, String key, String value, boolean toCache) {
		// Caches before saving, for any mode; empty or null values are cached as an empty string.
		if(toCache) {
			if(TextUtils.isEmpty(value))
				mCacheString.put(name+mode+key, new WeakReference<String>(""));
			else
				mCacheString.put(name+mode+key, new WeakReference<String>(value));
		}
		// commit writes synchronously, so this blocks the calling thread until the preferences are
		// stored.
		saveString(mContext.getSharedPreferences(name, mode), key, value);
	}
	
	private void saveString(SharedPreferences pref, String key, String value) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public String getPublicString(String key, String defValue) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return getString(SHARED_NAME_TN_CONFIG, SHARED_MODE_PRIVATE, key, defValue);
		return getString(SHARED_NAME_TN_CONFIG, SHARED_MODE_PRIVATE, key, defValue);
	}

	public String getString(String key, String defValue) {
		return getString(SHARED_NAME_BASE, SHARED_MODE_PRIVATE, key, defValue, false);
	}

	public String getString(String key, String defValue, boolean toCache) {
		return getString(SHARED_NAME_BASE, SHARED_MODE_PRIVATE, key, defValue, toCache);
	}
	
	public String getString(String name, int mode, String key, String defValue) {
		return getString(name, mode, key, defValue, false);
	}
	
	/**
	 * With toCache, a non-empty cached value is returned without touching preferences; otherwise
	 * the file is read and, only for SHARED_MODE_PRIVATE, the result is cached. A cached empty
	 * string always falls through to a file read, so defValue still applies.
	 */
	public String getString(String name, int mode, String key, String defValue, boolean toCache) {
		String value;
		if(toCache && mCacheString.containsKey(name+mode+key)) {
			WeakReference<String> mStrRes = mCacheString.get(name+mode+key);
			if(!TextUtils.isEmpty(mStrRes.get())) {
				value = mStrRes.get();
				return value;
			}
		}
		value = mContext.getSharedPreferences(name, mode)
				.getString(key, defValue);
		if(toCache && mode == SHARED_MODE_PRIVATE) {
			if(TextUtils.isEmpty(value))
				mCacheString.put(name+mode+key, new WeakReference<String>(""));
			else
				mCacheString.put(name+mode+key, new WeakReference<String>(value));
		}
		return value;
	}
	
	public void clearAllData(String name, int mode) {
		SharedPreferences pref = mContext.getSharedPreferences(name, mode);
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * A null or empty list does nothing; otherwise every listed key is removed in one commit.
	 */
	public void clearDataByKeyList(String name, int mode, ArrayList<String> keyList) {
		if(keyList != null && keyList.size() >= 1) {
			SharedPreferences pref = mContext.getSharedPreferences(name, mode);
			SharedPreferences.Editor editor = pref.edit();
			for(String key : keyList)
				editor.remove(key);
			editor.commit();
		}	
	}
	
	public Map<String, ?> getAllData(String name, int mode) {
		SharedPreferences pref = mContext.getSharedPreferences(name, mode);
		return pref.getAll();
	}
}
