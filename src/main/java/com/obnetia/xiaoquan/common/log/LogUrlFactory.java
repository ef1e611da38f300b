/*
 * Builds the GET URL for a log request. Each build() call appends an encoded "key=value&" pair and
 * returns this, so calls can be chained. getUrl() then adds the version and channel, and the
 * trailing '&' from the last pair separates them. Example: build("a", "x y") gives host +
 * "api/log/?a=x+y&v=..&ch=..". Null values encode as empty.
 */
package com.obnetia.xiaoquan.common.log;

import com.obnetia.xiaoquan.Config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LogUrlFactory {

    private StringBuilder mParams = new StringBuilder();

    public LogUrlFactory build(String key, String value) {
        mParams.append(key).append('=').append(encode(value)).append('&');
        return this;
    }

    public String getUrl() {
        return Config.getHost() + "api/log/?" + mParams
                + "v=" + Config.VERSION_CODE() + "&ch=" + encode(Config.getChannel());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
