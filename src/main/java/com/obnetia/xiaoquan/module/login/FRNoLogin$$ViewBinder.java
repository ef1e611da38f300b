/*
 * Connects a FRNoLogin instance to its inflated layout for Butter Knife. bind looks up the hint
 * TextView and five clickable views inside source, and it forwards each click to the matching
 * method on target. unbind clears the only field that bind stored.
 */
package com.obnetia.xiaoquan.module.login;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class FRNoLogin$$ViewBinder<T extends FRNoLogin> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from source, and it uses the description string
    // in that error message, so a renamed layout id fails at bind time rather than on the first
    // click.
    view = finder.findRequiredView(source, R.id.hint, "field 'mHint'");
    target.mHint = finder.castView(view, R.id.hint, "field 'mHint'");
    view = finder.findRequiredView(source, R.id.view_school, "method 'go2School'");
    // The debouncing listener drops a repeated click that arrives before the previous one has been
    // let through, so one tap cannot call go2School twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.go2School();
      }
    });
    view = finder.findRequiredView(source, R.id.go_login, "method 'goLogin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goLogin();
      }
    });
    view = finder.findRequiredView(source, R.id.go_regist, "method 'goRegisit'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goRegisit();
      }
    });
    view = finder.findRequiredView(source, R.id.go_qq_login, "method 'goQQLogin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goQQLogin();
      }
    });
    view = finder.findRequiredView(source, R.id.go_wechat_login, "method 'goWebChatLogin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.goWebChatLogin();
      }
    });
  }

  /**
   * mHint is the only reference stored on target; the click listeners belong to the views and
   * leave with them.
   */
  @Override public void unbind(T target) {
    target.mHint = null;
  }
}
