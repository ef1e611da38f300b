/*
 * Sends an HTTP request through Volley, attaches shared session cookies, and decodes the reply
 * into a JSON envelope whose "code" field decides between success and error. parseNetworkResponse
 * runs first: it records cookies, gunzips the body if needed and returns it as text.
 * deliverResponse then reads "code"; on 200 it turns "data" into the requested type, otherwise it
 * builds an error message. Both outcomes go to the ApiCallback as runnables passed to
 * GlobalExecutor, together with the listener's isUiResponse flag. Any parse failure along the way
 * falls back to deliverError.
 */
package com.obnetia.xiaoquan.common.util.http;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.common.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class GsonRequest<T> extends Request<String> {

    /**
     * Target type for the "data" member; when null, the callback receives the whole envelope as a
     * JsonObject.
     */
    private final Type type;
    protected static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * Evaluates to "application/json; charset=utf-8"; getBodyContentType reports this value.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format("application/json; charset=%s", PROTOCOL_CHARSET);
    private final String mRequestBody;
    private ApiCallback listener;
    private Context mContext;

    public GsonRequest(Context context, int method, String url, JSONObject requestBody, Type type,
                       ApiCallback listener) {
        // The listener doubles as Volley's error listener, so ApiCallback must be a
        // Response.ErrorListener.
        super(method, url, listener);
        mContext = context;
        this.type = type;
        this.listener = listener;
        // The JSON body is serialized once here; getBody encodes this string on each call.
        mRequestBody = (requestBody == null) ? null : requestBody.toString();
    }

    public GsonRequest(Context context, int method, String url, Type type, ApiCallback listener) {
        super(method, url, listener);
        mContext = context;
        this.type = type;
        this.listener = listener;
        mRequestBody = null;
    }

    public GsonRequest(Context context, String url, Type type, ApiCallback listener) {
        // A request with only a URL defaults to GET and has no body.
        this(context, Method.GET, url, type, listener);
    }

    public Object handleResult(JsonObject response, Type type) throws JsonSyntaxException {
        Object result = response;
        if (null != type) {
            // Only the "data" member is deserialized; if it is absent, getAsJsonObject yields null
            // and Gson returns null.
            result = GlobalApplication.getGson().fromJson(response.getAsJsonObject("data"), type);
        }
        return result;
    }

    public JsonObject getObject(String responseStr) throws JsonSyntaxException {
        JsonParser parser = new JsonParser();
        // Throws if the text is not JSON or its top level is not an object; deliverResponse
        // catches that and reports a ParseError.
        return parser.parse(responseStr).getAsJsonObject();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = super.getHeaders();

        if (headers == null
                || headers.equals(Collections.emptyMap())) {
            // Volley's default headers are an immutable empty map, so a fresh HashMap is needed
            // before any put.
            headers = new HashMap<String, String>();
        }

        headers.put("Charset", "UTF-8");
        headers.put("Content-Type", "application/x-javascript");
        headers.put("Accept-Encoding", "gzip,deflate");

        // The cookie is added last, after the fixed headers, so the app-level helper sees the
        // complete map.
        GlobalApplication.getInstance().addSessionCookie(headers);

        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // Read the session cookies from the response headers.
        GlobalApplication.getInstance().checkSessionCookie(response.headers);

        Response<String> result;
        try {
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            // Cache headers come from the raw response, but the payload is the decompressed
            // string.
            result = Response.success(getRealString(response.data), cacheEntry);
        } catch (Exception e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        try {
            JsonObject jsonObject = getObject(response);
            // A missing "code" makes get return null and throws here, ending in deliverError.
            int code = jsonObject.get("code").getAsInt();
            if (code == 200) {
                Object _response = handleResult(jsonObject, type);

                if (listener != null) {
                    listener.setRequestState(isCanceled());
                    boolean isUi = listener.isUiResponse();
                    // Params are passed along so the callback can tell which request succeeded.
                    GlobalExecutor.execute(new SuccessRunnable(listener, _response, getParams()), isUi);
                }
            } else {
                String errorMessage = getErrorString(code, jsonObject);
                VolleyError error = new VolleyError(errorMessage);

                if (listener != null) {
                    listener.setRequestState(isCanceled());
                    boolean isUi = listener.isUiResponse();
                    // forceReturn true keeps the server-derived message instead of replacing it
                    // with a generic one.
                    GlobalExecutor.execute(new ErrorRunnable(listener, error, true), isUi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ParseError error = new ParseError(e);
            // Failures while parsing or dispatching take the same path as transport errors, with
            // forceReturn false.
            deliverError(error);
        }
    }

    private int getShort(byte[] data) {
        // Builds a 16-bit value from the first two bytes; for 0x1f, 0x8b, 0x1f<<8 is 0x1f00 and
        // 0x8b&0xff is 0x8b, giving 0x1f8b.
        return ((data[0] << 8) | data[1] & 0xff);
    }

    private String getRealString(byte[] data) {
        boolean _gZip = false;

        // An empty body throws here, and parseNetworkResponse converts that into a ParseError.
        byte[] header = new byte[]{data[0], data[1]};

        // 0x1f8b is the gzip magic number, so compressed bodies are detected by content, whatever
        // the headers say.
        if (getShort(header) == 0x1f8b) {
            _gZip = true;
        }

        StringBuilder buffer = new StringBuilder();
        try {
            GZIPInputStream gzipIn;
            InputStream in;

            ByteArrayInputStream baip = new ByteArrayInputStream(data);
            if (_gZip) {
                gzipIn = new GZIPInputStream(baip);
                in = gzipIn;
            } else {
                in = baip;
            }

            // Uses the platform default charset; readLine drops line breaks, so the lines are
            // joined without separators.
            BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                buffer.append(line);
            }
            in.close();
        } catch (Exception e) {
            // A read or decompression failure is only logged, and whatever text was collected so
            // far is returned.
            e.printStackTrace();
        }

        return buffer.toString();
    }

    @Override
    public void deliverError(VolleyError error) {
        if (listener != null) {
            listener.setRequestState(isCanceled());
            boolean isUi = listener.isUiResponse();
            GlobalExecutor.execute(new ErrorRunnable(listener, error, false), isUi);
        }
    }

    @Override
    public String getPostBodyContentType() {
        // Routes the legacy POST hooks to the same content type and body as the current ones.
        return getBodyContentType();
    }

    @Override
    public byte[] getPostBody() {
        return getBody();
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // A null body means the request carries no payload.
            return (mRequestBody == null) ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                    mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    /**
     * Fixed messages cover 400, 401 and 404; any other code uses the envelope's "error" string,
     * which throws if absent.
     */
    private String getErrorString(int code, JsonObject jsonObject) {
        String response = "";
        switch (code) {
            case 400:
                response = "请求参数错误";
                break;
            case 401:
                response = "您的账号已在其他设备登录,若要在此设备继续使用,请重新登录";
                // On 401, logout and redirect happen only when the request was built with an
                // Activity, because goLogin needs one.
                if (mContext != null && mContext instanceof Activity) {
                    Utils.logout();
                    Utils.goLogin((Activity) mContext);
                }
                break;
            case 404:
                response = "请求的资源不存在";
                break;
            default:
                response = jsonObject.get("error").getAsString();
                break;
        }
        return response;
    }

    class SuccessRunnable implements Runnable {

        final ApiCallback listener;

        final Object result;

        final Map<String, String> maps;

        public SuccessRunnable(ApiCallback listener, Object result, Map<String, String> maps) {
            super();
            this.listener = listener;
            this.result = result;
            this.maps = maps;
        }

        @Override
        public void run() {
            if (null != listener) {
                try {
                    // Calls getParams again instead of using the stored map; getParams can throw
                    // AuthFailureError, which is only logged.
                    listener.onSuccess(result, getParams());
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }
            }
        }

    }

    class ErrorRunnable implements Runnable {

        final ApiCallback listener;

        final VolleyError error;

        /**
         * True for errors decoded from the server envelope, which already carry a final message.
         */
        final boolean forceReturn;

        public ErrorRunnable(ApiCallback listener, VolleyError error, boolean forceReturn) {
            this.listener = listener;
            this.error = error;
            this.forceReturn = forceReturn;
        }

        @Override
        public void run() {
            if (null != listener) {
                if (forceReturn) {
                    listener.onErrorResponse(error);
                } else {
                    // Transport errors without a network response are replaced by a user-facing
                    // message from VolleyErrorHelper, based on the error's type.
                    if (null == error.networkResponse) {
                        String errorString = VolleyErrorHelper.getMessage(error);
                        VolleyError _error = new VolleyError(errorString);
                        listener.onErrorResponse(_error);
                    } else {
                        listener.onErrorResponse(error);
                    }
                }
            }
        }

    }

}
