/*
 * Static list of emoticon strings built from a fixed table of code points, filled once on first
 * request and handed out as copies.
 */
package com.obnetia.xiaoquan.common.control.emoji.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情集合，表情以 unicode 文本插入输入框
 */
public class EmoticonsUtils {
    private static final int[] CODES = {
            0x1f601, 0x1f602, 0x1f603, 0x1f604, 0x1f609, 0x1f60a, 0x1f60d, 0x1f618,
            0x1f61c, 0x1f622, 0x1f62d, 0x1f621, 0x1f44d, 0x1f44f, 0x1f64f, 0x2764
    };
    private static final List<String> sEmoticons = new ArrayList<String>();

    public static synchronized void initEmoticonsDB(Context context) {
        if (!sEmoticons.isEmpty()) {
            return;
        }
        // Character.toChars gives a surrogate pair for code points above 0xFFFF, which covers most
        // entries in the table.
        for (int code : CODES) {
            sEmoticons.add(new String(Character.toChars(code)));
        }
    }

    /**
     * 表情键盘的数据
     */
    public static List<String> getBuilder(Context context) {
        initEmoticonsDB(context);
        // Returns a copy, so callers can change their list without touching the shared one.
        return new ArrayList<String>(sEmoticons);
    }
}
