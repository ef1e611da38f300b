/*
 * Connects an ACMain instance to its inflated layout. bind looks up four views by resource id and
 * stores them in the target's fields, then attaches click listeners to five more views that
 * forward to target methods. Every lookup goes through findRequiredView, so a layout lacking any
 * of these ids fails at bind time rather than later. The quoted strings only label the field or
 * method in that failure. unbind clears the four view fields but leaves the click listeners on the
 * views.
 */
package com.obnetia.xiaoquan;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class ACMain$$ViewBinder<T extends ACMain> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, and each assignment reads it right after its own
    // findRequiredView.
    View view;
    view = finder.findRequiredView(source, R.id.my_msg_notice, "field 'my_msg_notice'");
    target.my_msg_notice = finder.castView(view, R.id.my_msg_notice, "field 'my_msg_notice'");
    view = finder.findRequiredView(source, R.id.sys_msg_notice, "field 'sys_msg_notice'");
    target.sys_msg_notice = finder.castView(view, R.id.sys_msg_notice, "field 'sys_msg_notice'");
    view = finder.findRequiredView(source, R.id.ac_main_tabs, "field 'mTabs'");
    target.mTabs = finder.castView(view, R.id.ac_main_tabs, "field 'mTabs'");
    view = finder.findRequiredView(source, R.id.splash_paretn, "field 'mSplashPrent'");
    target.mSplashPrent = finder.castView(view, R.id.splash_paretn, "field 'mSplashPrent'");
    view = finder.findRequiredView(source, R.id.ac_main_insdie, "method 'inSide'");
    // DebouncingOnClickListener filters out rapid repeated clicks before calling doClick, and the
    // four handlers below follow the same pattern.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.inSide();
      }
    });
    view = finder.findRequiredView(source, R.id.ac_main_outside, "method 'outSide'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.outSide();
      }
    });
    view = finder.findRequiredView(source, R.id.ac_main_msg_info, "method 'msgInfo'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.msgInfo();
      }
    });
    view = finder.findRequiredView(source, R.id.ac_main_my, "method 'my'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.my();
      }
    });
    view = finder.findRequiredView(source, R.id.ac_main_post, "method 'post'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.post();
      }
    });
  }

  /**
   * Only the fields are nulled here; the clicked views keep their listeners, which still capture
   * the target.
   */
  @Override
  public void unbind(T target) {
    target.my_msg_notice = null;
    target.sys_msg_notice = null;
    target.mTabs = null;
    target.mSplashPrent = null;
  }
}
