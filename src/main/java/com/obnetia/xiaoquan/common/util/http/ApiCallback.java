/*
 * Base for typed API callbacks. Volley error responses and success results both arrive in
 * handleResult: success passes a null error and failure passes a null result. Once
 * setRequestState(true) marks the request canceled, neither path calls handleResult. isUiResponse
 * defaults to true.
 */
package com.obnetia.xiaoquan.common.util.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

public abstract class ApiCallback<T> implements Response.ErrorListener {

    private boolean mCanceled;

    public abstract void handleResult(T result, VolleyError error);

    public void setRequestState(boolean canceled) {
        mCanceled = canceled;
    }

    public boolean isUiResponse() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public void onSuccess(Object result, Map<String, String> params) {
        if (!mCanceled) {
            // The cast is unchecked, so a result of the wrong type fails only where the subclass
            // uses it as T.
            handleResult((T) result, null);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (!mCanceled) {
            handleResult(null, error);
        }
    }
}
