/*
 * Static helpers that show system AlertDialogs: a confirm box with either a text message or a
 * custom view, and a plain list of choices. Both confirm variants go through show. It maps a
 * cancel label to the negative button and at most the first two entries of others to the positive
 * and neutral buttons. Clicks are reported through OnAlertViewClickListener with the entry's index
 * and text. Entries after the second get no button.
 */
package com.obnetia.xiaoquan.common.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 确认框和选项列表
 */
public class MyDialog {

    /**
     * confirm receives index 0 for the positive button and 1 for the neutral one; cancel takes no
     * arguments.
     */
    public interface OnAlertViewClickListener {
        void confirm(int index, String buttonText);

        void cancel();
    }

    /**
     * position is the tapped row's index in the items array, and item is its text.
     */
    public interface DialogItemClickListener {
        void confirm(int position, String item);
    }

    /**
     * A null msg leaves out the message area; title and buttons are handled by show.
     */
    public static void showAlertView(Context context, int style, String title, String msg, String cancelText,
                                     String[] others, OnAlertViewClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (msg != null) {
            builder.setMessage(msg);
        }
        show(builder, title, cancelText, others, listener);
    }

    /**
     * content becomes the dialog body; a view that already has a parent cannot be added here.
     */
    public static void showAlertView(Context context, String title, View content, String cancelText,
                                     String[] others, OnAlertViewClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(content);
        show(builder, title, cancelText, others, listener);
    }

    /**
     * A list dialog without buttons. Tapping a row calls confirm with its index and text, and the
     * dialog then closes.
     */
    public static void ShowDialog(Context context, String title, final String[] items,
                                  final DialogItemClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.confirm(which, items[which]);
                        }
                    }
                })
                .show();
    }

    // 取消按钮在左，其余按钮依次为 positive、neutral
    private static void show(AlertDialog.Builder builder, String title, String cancelText,
                             final String[] others, final OnAlertViewClickListener listener) {
        // A null title or cancelText simply omits that part of the dialog.
        if (title != null) {
            builder.setTitle(title);
        }
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.cancel();
                    }
                }
            });
        }
        // An others array of length 1 gives only a positive button. Length 2 adds the neutral one,
        // e.g. {"Save", "Discard"} reports confirm(0, "Save") or confirm(1, "Discard").
        if (others != null && others.length > 0) {
            builder.setPositiveButton(others[0], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.confirm(0, others[0]);
                    }
                }
            });
        }
        if (others != null && others.length > 1) {
            builder.setNeutralButton(others[1], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.confirm(1, others[1]);
                    }
                }
            });
        }
        // Each button closes the dialog after its handler returns, which is the AlertDialog
        // default.
        builder.show();
    }
}
