/*
 * Connects the forget-password layout to ACForgetPassword. bind finds each required view by id,
 * stores the three text fields and the get-code button in the activity's fields, and attaches
 * click listeners that forward taps to the activity's handler methods. unbind clears those fields.
 * bind needs the layout to be set already, and the activity's fields and methods must not be
 * private so this class can reach them.
 */
package com.obnetia.xiaoquan.module.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class ACForgetPassword$$ViewBinder<T extends ACForgetPassword> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.username, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.username, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.password, "field 'mUserPass'");
    target.mUserPass = finder.castView(view, R.id.password, "field 'mUserPass'");
    view = finder.findRequiredView(source, R.id.verify_code, "field 'mVerifyCode'");
    target.mVerifyCode = finder.castView(view, R.id.verify_code, "field 'mVerifyCode'");
    // The get-code button is both stored in a field and given a listener, so the same view
    // reference serves both steps.
    view = finder.findRequiredView(source, R.id.get_verify_code, "field 'mGetVerifyCodeBtn' and method 'getVerifyCode'");
    target.mGetVerifyCodeBtn = finder.castView(view, R.id.get_verify_code, "field 'mGetVerifyCodeBtn'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.getVerifyCode();
      }
    });
    // Views bound only for clicks are not kept in fields, so unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.confirm, "method 'confirm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.confirm();
      }
    });
    view = finder.findRequiredView(source, R.id.visible_password, "method 'visiblePassword'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.visiblePassword();
      }
    });
    view = finder.findRequiredView(source, R.id.back, "method 'back'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.back();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mUserName = null;
    target.mUserPass = null;
    target.mVerifyCode = null;
    target.mGetVerifyCodeBtn = null;
  }
}
