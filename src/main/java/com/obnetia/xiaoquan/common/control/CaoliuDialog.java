/*
 * Custom dialog built through a nested builder. The builder collects a title, a message, whether
 * to show the title divider, and up to two buttons. create then inflates one layout, fills it and
 * sets it on a dialog using the DialogStyle theme. Buttons take string resource ids, and an id of
 * zero hides that button. Each shown button calls its listener and then dismisses the dialog.
 */
package com.obnetia.xiaoquan.common.control;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnetia.xiaoquan.R;

public class CaoliuDialog extends android.app.Dialog {

    /**
     * Applies the DialogStyle theme; content is only set by Builder.create.
     */
    public CaoliuDialog(Context context) {
        super(context, R.style.DialogStyle);
    }

    /**
     * Setters return the builder for chaining and only store values. Those values are read when
     * create runs, so setter calls made afterwards do not affect a dialog already built.
     */
    public static class Builder {
        private Context context;
        private String title;
        /**
         * False by default, so the title view stays visible unless hidden explicitly; a null title
         * still shows an empty view.
         */
        private boolean hideTitle;
        private String message;
        /**
         * The divider under the title is shown by default and is controlled separately from
         * hideTitle.
         */
        private boolean showTitleLine = true;
        /**
         * String resource ids; 0 means the button was never set, and create hides it.
         */
        private int positiveText;
        private int negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setHideTitle(boolean hideTitle) {
            this.hideTitle = hideTitle;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setShowTitleLine(boolean showTitleLine) {
            this.showTitleLine = showTitleLine;
            return this;
        }

        public Builder setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            positiveText = textRes;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            negativeText = textRes;
            negativeListener = listener;
            return this;
        }

        public CaoliuDialog create() {
            final CaoliuDialog dialog = new CaoliuDialog(context);
            // Inflated with a null parent, so layout params declared on the root in XML are not
            // applied.
            View layout = LayoutInflater.from(context).inflate(R.layout.control_dialog, null);
            TextView titleView = (TextView) layout.findViewById(R.id.dialog_title);
            titleView.setText(title);
            titleView.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
            layout.findViewById(R.id.title_divider).setVisibility(showTitleLine ? View.VISIBLE : View.GONE);
            ((TextView) layout.findViewById(R.id.message)).setText(message);
            setButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveText, positiveListener,
                    DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeText, negativeListener,
                    DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(layout);
            return dialog;
        }

        // 点击后先回调，再关闭对话框
        private void setButton(final CaoliuDialog dialog, Button button, int textRes,
                               final DialogInterface.OnClickListener listener, final int which) {
            // Zero is the unset id; the button is hidden and gets no click listener.
            if (textRes == 0) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(textRes);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    // Runs after the listener, so the listener still sees the dialog showing, but
                    // it cannot keep the dialog open.
                    dialog.dismiss();
                }
            });
        }
    }
}
