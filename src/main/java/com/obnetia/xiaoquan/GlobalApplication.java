/*
 * Process-wide holder for shared services. It records itself as a static instance in onCreate, so
 * getInstance returns null before then. It exposes one shared Gson, a lazily built default Volley
 * queue plus extra queues keyed by tag, and the app configuration cached from SQLite.
 * checkSessionCookie stores the cookie from a response's headers in shared preferences, and
 * addSessionCookie writes it back into outgoing headers, so the two work as a pair around
 * requests.
 */
package com.obnetia.xiaoquan;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.obnetia.xiaoquan.common.entity.AppConfig;
import com.obnetia.xiaoquan.common.util.SharedUtil;
import com.obnetia.xiaoquan.common.util.db.SqliteHelper;

import java.util.HashMap;
import java.util.Map;

public class GlobalApplication extends Application {

    public static final String TAG = "GlobalApplication";

    private static final String SET_COOKIE_KEY = "Set-Cookie";
    private static final String COOKIE_KEY = "Cookie";
    /**
     * Preference key under which only the name=value part of the session cookie is stored.
     */
    private static final String SESSION_COOKIE = "session_cookie";

    private static GlobalApplication instance;
    private static Gson gson = new Gson();
    private static AppConfig appConfig;

    private RequestQueue mRequestQueue;
    /**
     * Filled on demand by getRequestQueue(String); nothing here removes entries, so each distinct
     * tag keeps its own queue.
     */
    private Map<String, RequestQueue> mTagQueues = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static GlobalApplication getInstance() {
        return instance;
    }

    public static Gson getGson() {
        return gson;
    }

    public SqliteHelper getSqliteHelper() {
        return SqliteHelper.getInstance(this);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    public RequestQueue getRequestQueue(String tag) {
        RequestQueue queue = mTagQueues.get(tag);
        if (queue == null) {
            queue = Volley.newRequestQueue(this);
            mTagQueues.put(tag, queue);
        }
        return queue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, TAG);
    }

    /**
     * The tag only labels the request, which always goes to the default queue, not to the tagged
     * queue of the same name.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    /**
     * Cancels requests labelled with tag on the default queue, and every request on the queue
     * registered for that tag, since that filter accepts all.
     */
    public void cancelPendingRequests(Object tag) {
        getRequestQueue().cancelAll(tag);
        RequestQueue queue = mTagQueues.get(tag);
        if (queue != null) {
            queue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return true;
                }
            });
        }
    }

    /**
     * Reads the "app_config" JSON once and caches it. When nothing is stored, a fresh empty
     * AppConfig is returned without being cached, so the next call checks the database again.
     */
    public static AppConfig getAppConfig(Context context) {
        if (appConfig == null) {
            String jsonStr = SqliteHelper.getInstance(context).getValue("app_config");
            if (!TextUtils.isEmpty(jsonStr)) {
                appConfig = gson.fromJson(jsonStr, AppConfig.class);
            }
        }
        return appConfig == null ? new AppConfig() : appConfig;
    }

    /**
     * Replaces the cached configuration in memory only; nothing is written to the database.
     */
    public static void setAppConfig(AppConfig config) {
        appConfig = config;
    }

    public void checkSessionCookie(Map<String, String> headers) {
        String cookie = headers.get(SET_COOKIE_KEY);
        if (!TextUtils.isEmpty(cookie)) {
            // Only the part before the first ';' is kept, e.g. "sid=abc; Path=/; HttpOnly" stores
            // "sid=abc".
            SharedUtil.getInstance(this).putString(SESSION_COOKIE, cookie.split(";")[0]);
        }
    }

    public void addSessionCookie(Map<String, String> headers) {
        String session = SharedUtil.getInstance(this).getString(SESSION_COOKIE, "");
        if (session.length() > 0) {
            if (headers.containsKey(COOKIE_KEY)) {
                // The stored session goes first and any existing cookie is appended, e.g. stored
                // "sid=abc" with existing "lang=en" gives "sid=abc; lang=en". With nothing stored,
                // the headers are left untouched.
                session += "; " + headers.get(COOKIE_KEY);
            }
            headers.put(COOKIE_KEY, session);
        }
    }
}
