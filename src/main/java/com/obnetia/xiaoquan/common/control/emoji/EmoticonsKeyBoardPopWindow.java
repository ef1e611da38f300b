/*
 * Popup grid of emoticon strings that edits a bound EmoticonsEditText. setBuilder fills the grid
 * and appends a delete key, and setEditText chooses the target field. showPopupWindow toggles the
 * popup at the bottom of that field's window after hiding the soft keyboard. Tapping a cell
 * replaces the current selection with the emoticon; the delete key removes the selection, or the
 * one code point before the cursor. Without a target field, showing and tapping do nothing.
 */
package com.obnetia.xiaoquan.common.control.emoji;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.obnetia.xiaoquan.R;
import com.obnetia.xiaoquan.common.control.emoji.view.EmoticonsEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹出的表情键盘，点击表情插入到输入框的光标处
 */
public class EmoticonsKeyBoardPopWindow extends PopupWindow {
    /**
     * Delete cell, matched by its text, so an emoticon equal to this string would also act as
     * delete.
     */
    private static final String DELETE = "⌫";

    private Context mContext;
    private GridView mGridView;
    /**
     * Backs the grid adapter directly; after setBuilder, the delete entry is always the last item.
     */
    private final List<String> mItems = new ArrayList<String>();
    private EmoticonsEditText mEditText;

    public EmoticonsKeyBoardPopWindow(Context context) {
        super(context);
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.view_keyboardpopwindow, null);
        mGridView = (GridView) view.findViewById(R.id.view_epv);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onEmoticonClick(mItems.get(position));
            }
        });
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setOutsideTouchable(false);
        // Not focusable, so the edit field keeps focus and its cursor while the popup is open.
        setFocusable(false);
    }

    public void setBuilder(List<String> emoticons) {
        mItems.clear();
        mItems.addAll(emoticons);
        mItems.add(DELETE);
        mGridView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_emoticon, mItems));
    }

    public void setEditText(EmoticonsEditText editText) {
        mEditText = editText;
    }

    public void showPopupWindow() {
        // Calling while the popup is shown closes it instead, so one button can toggle it.
        if (isShowing()) {
            dismiss();
            return;
        }
        if (mEditText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        showAtLocation(mEditText.getRootView(), Gravity.BOTTOM, 0, 0);
    }

    private void onEmoticonClick(String item) {
        if (mEditText == null) {
            return;
        }
        // Negative selection values, as when the field has no cursor, are clamped to 0.
        int start = Math.max(mEditText.getSelectionStart(), 0);
        int end = Math.max(mEditText.getSelectionEnd(), 0);
        if (DELETE.equals(item)) {
            // A selection can run backwards, so min and max order its ends before deleting.
            if (start != end) {
                mEditText.getText().delete(Math.min(start, end), Math.max(start, end));
            } else if (start > 0) {
                // Steps back one code point rather than one char, so an emoticon stored as a
                // surrogate pair is removed whole. For example, with the cursor at 5 after a
                // two-char emoticon, from is 3.
                int from = Character.offsetByCodePoints(mEditText.getText(), start, -1);
                mEditText.getText().delete(from, start);
            }
        } else {
            // With no selection, start equals end and this becomes a plain insert at the cursor.
            mEditText.getText().replace(Math.min(start, end), Math.max(start, end), item);
        }
    }
}
