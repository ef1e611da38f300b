package com.obnetia.xiaoquan.common.util.http;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obnetia.xiaoquan.GlobalApplication;
import com.obnetia.xiaoquan.R;

/**
 * Provides static methods for turning Volley errors into user-facing messages.
 */
public class VolleyErrorHelper {

    /**
     * Determines whether the error is related to network
     *
     * @param error
     * @return
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }

    private static boolean isParseProblem(Object error) {
        return error instanceof ParseError;
    }

    /**
     * Determines whether the error is related to server
     *
     * @param error
     * @return
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }

    /**
     * Returns appropriate message which is to be displayed to the user
     * against the specified error object.
     *
     * @param error
     * @param context
     * @return
     */
    public static String getMessage(Object error, Context context) {
        // Context must not be null. Strings are always read through the application context.
        context = context.getApplicationContext();
        // The checks run in this order, so the first matching kind decides which message is shown.
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.http_error_timeout);
        } else if (isServerProblem(error)) {
            return handleServerError(error, context);
        } else if (isNetworkProblem(error)) {
            return context.getResources().getString(R.string.http_error_nonetwork);
        } else if (isParseProblem(error)) {
            // The error text is appended so a parse failure shows its cause next to the stock
            // message.
            return context.getResources().getString(R.string.http_error_parse) + "\n" + error.toString();
        }
        // Any other error, including a plain VolleyError, gets the generic server message.
        return context.getResources().getString(R.string.http_error_server);
    }

    public static String getMessage(Object error) {
        Context context = GlobalApplication.getInstance().getApplicationContext();
        return getMessage(error, context);
    }

    /**
     * Handles the server error, tries to determine whether to show a stock message or to
     * show a message retrieved from the server.
     *
     * @param err
     * @param context
     * @return
     */
    private static String handleServerError(Object err, Context context) {
        // This cast only runs for ServerError or AuthFailureError, and both are VolleyErrors.
        VolleyError error = (VolleyError) err;

        String result = "";

        NetworkResponse response = error.networkResponse;

        if (response != null) {
            switch (response.statusCode) {
                case 404:
                case 422:
                case 401:
                    // For these statuses the error's own message is shown, and it may be an empty
                    // string when there is none.
                    if (TextUtils.isEmpty(error.getMessage())) {
                        result = "";
                    } else {
                        result = error.getMessage();
                    }
                    break;
                default:
                    result = context.getResources().getString(R.string.http_error_server);
                    break;
            }
        } else {
            // With no response attached, the status is unknown, so the generic message is used.
            result = context.getResources().getString(R.string.http_error_server);
        }

        return result;
    }
}
