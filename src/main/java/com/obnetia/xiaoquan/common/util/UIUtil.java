/*
 * Small view helpers: a display-width string length, a typed view lookup by id, and switching a
 * view between shown and gone.
 */
package com.obnetia.xiaoquan.common.util;

import android.app.Activity;
import android.view.View;

public class UIUtil {

    /**
     * Counts each ASCII character as 1 and every other character as 2, so "ab中" gives 1 + 1 + 2 =
     * 4, and null gives 0.
     */
    public static int length(String content) {
        if (content == null) {
            return 0;
        }
        int len = 0;
        char[] c = content.toCharArray();
        for (int i = 0; i < c.length; i++) {
            len++;
            if (!isLetter(c[i])) {
                len++;
            }
        }
        return len;
    }

    public static boolean isLetter(char c) {
        int k = 0x80;
        // Integer division by 0x80 is zero only for code points below 128, so this is true just
        // for ASCII characters.
        return c / k == 0 ? true : false;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T retrieveView(View convertView, int viewId) {
        View view = convertView.findViewById(viewId);
        return (T) view;
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T retrieveView(Activity context, int viewId) {
        View view = context.findViewById(viewId);
        return (T) view;
    }

    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
