/*
 * Builds GsonRequest objects through one lazily created shared factory instance. The url-only
 * create overloads make GET requests, createPost makes POST requests, and the Activity overload
 * takes an explicit method. Passing a null type makes the callback receive the raw JSON envelope
 * instead of a deserialized "data" value.
 */
package com.obnetia.xiaoquan.common.util.http;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Request;
import com.obnetia.xiaoquan.common.util.LogUtil;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class RequestFactory {

    private static RequestFactory factory;

    public static RequestFactory newInstance() {
        if (null == factory) {
            // Created on first use and reused on every later call.
            factory = new RequestFactory();
        }
        return factory;
    }

    public <K> GsonRequest create(Context context, String url) {
        // With no listener, the response is parsed but not delivered to anyone.
        return new GsonRequest(context, url, null, null);
    }

    public <K> GsonRequest create(Context context, String url, ApiCallback<K> listener) {
        return new GsonRequest(context, url, null, listener);
    }

    public <K> GsonRequest create(Context context, String url, Type type, ApiCallback<K> listener) {
        return new GsonRequest(context, url, type, listener);
    }

    public <K> GsonRequest createPost(Context context, String url, ApiCallback<K> listener) {
        // A POST without a JSON body; getBody returns null.
        return new GsonRequest(context, Request.Method.POST, url, null, listener);
    }

    public <K> GsonRequest createPost(Context context, String url, Type type, ApiCallback<K> listener) {
        return new GsonRequest(context, Request.Method.POST, url, type, listener);
    }


    public <K> GsonRequest createPost(Context context, String url, JSONObject jsonObject, Type type, ApiCallback<K> listener) {
        // Only this overload logs the URL.
        LogUtil.d("URL --------- ", url);
        return new GsonRequest(context, Request.Method.POST, url, jsonObject, type, listener);
    }

    public <K> GsonRequest create(Activity context, int method, String url, Type type,
                                  ApiCallback<K> listener) {
        // Passing an Activity lets a 401 reply log out and open the login screen.
        return new GsonRequest(context, method, url, type, listener);
    }

}
