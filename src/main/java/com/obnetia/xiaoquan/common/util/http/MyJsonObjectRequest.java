/*
 * A JsonObjectRequest subclass that only forwards its constructor arguments, so method, URL, JSON
 * body and both listeners behave as in the Volley base class.
 */
package com.obnetia.xiaoquan.common.util.http;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

// JsonRequest.deliverResponse / Request.deliverError skip null listeners (LogService passes none)
public class MyJsonObjectRequest extends JsonObjectRequest {

    public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
}
