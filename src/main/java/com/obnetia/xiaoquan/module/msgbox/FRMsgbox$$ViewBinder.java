package com.obnetia.xiaoquan.module.msgbox;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

/**
 * Binds FRMsgbox's two tab dividers, its two badges and its two tab click handlers. Every lookup
 * is required, so a layout missing any of these ids fails when bind runs.
 */
public class FRMsgbox$$ViewBinder<T extends FRMsgbox> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.msgbox_reply_divider, "field 'mDividerReply'");
    target.mDividerReply = view;
    view = finder.findRequiredView(source, R.id.msgbox_notice_divider, "field 'mDividerNotice'");
    target.mDividerNotice = view;
    view = finder.findRequiredView(source, R.id.my_msg_notice, "field 'mMyNotice'");
    target.mMyNotice = finder.castView(view, R.id.my_msg_notice, "field 'mMyNotice'");
    view = finder.findRequiredView(source, R.id.sys_msg_notice, "field 'mSysNotice'");
    target.mSysNotice = finder.castView(view, R.id.sys_msg_notice, "field 'mSysNotice'");
    view = finder.findRequiredView(source, R.id.msgbox_tab_my, "method 'switchReplyTab'");
    // DebouncingOnClickListener drops repeated clicks in quick succession, so a fast double tap
    // runs the tab switch once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.switchReplyTab();
      }
    });
    view = finder.findRequiredView(source, R.id.msgbox_tab_sys, "method 'switchNoticeTab'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.switchNoticeTab();
      }
    });
  }

  /**
   * Only the bound fields are cleared. The tab click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mDividerReply = null;
    target.mDividerNotice = null;
    target.mMyNotice = null;
    target.mSysNotice = null;
  }
}
