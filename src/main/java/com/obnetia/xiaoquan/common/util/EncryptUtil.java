/*
 * Produces the request signature from a key and a body in one MD5 pass, giving 32 lowercase hex
 * characters. If hashing or UTF-8 encoding throws, it returns an empty string.
 */
package com.obnetia.xiaoquan.common.util;

import java.security.MessageDigest;

public class EncryptUtil {

    // 签名: MD5(body + pkey), 小写十六进制
    public static String getSignStr(String pkey, String body) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest((body + pkey).getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as
                // "ff" and not "ffffffff".
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
