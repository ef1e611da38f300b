/*
 * Connects the login layout to ACLogin. bind looks up each required view by id, stores the two
 * text fields and the scroll view in the activity's fields, and attaches click listeners that
 * forward forget-password, confirm and back taps to the activity's methods. unbind nulls the three
 * fields.
 */
package com.obnetia.xiaoquan.module.login;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class ACLogin$$ViewBinder<T extends ACLogin> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.username, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.username, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.userpass, "field 'mUserPass'");
    target.mUserPass = finder.castView(view, R.id.userpass, "field 'mUserPass'");
    view = finder.findRequiredView(source, R.id.scroll, "field 'mSrollView'");
    target.mSrollView = finder.castView(view, R.id.scroll, "field 'mSrollView'");
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap normally triggers
    // the target method once.
    view = finder.findRequiredView(source, R.id.forget_pass, "method 'goForgetPassWord'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.goForgetPassWord();
      }
    });
    view = finder.findRequiredView(source, R.id.confirm, "method 'doLogin'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.doLogin();
      }
    });
    view = finder.findRequiredView(source, R.id.back, "method 'doBack'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.doBack();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mUserName = null;
    target.mUserPass = null;
    target.mSrollView = null;
  }
}
