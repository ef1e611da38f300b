/*
 * Connects the rename screen's text field and its two clickable ids. The username id is cast to
 * the target's EditText field. Confirm and back clicks are forwarded to target.confirm and
 * target.back through debouncing listeners, which ignore rapid repeat taps. unbind clears only the
 * EditText field.
 */
package com.obnetia.xiaoquan.module.myspace;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class ACEditUserName$$ViewBinder<T extends ACEditUserName> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.username, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.username, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.confirm, "method 'confirm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirm();
      }
    });
    view = finder.findRequiredView(source, R.id.back, "method 'back'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mUserName = null;
  }
}
