/*
 * Connects the edit-profile screen's views to its fields and click handlers. bind looks up each
 * required id in source and stores five views (the avatar image and four text rows) into the
 * target's fields. It then attaches a click listener to each of six clickable ids, each forwarding
 * to one target method. unbind clears only those five fields.
 */
package com.obnetia.xiaoquan.module.myspace;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class ACEditUserInfo$$ViewBinder<T extends ACEditUserInfo> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, so each field assignment must directly follow its own
    // findRequiredView call.
    View view;
    // findRequiredView fails with an exception if the id is absent from source; the quoted
    // description names the field in that error.
    view = finder.findRequiredView(source, R.id.user_head, "field 'mUserHead'");
    // castView converts the found view to the field's declared type, here ImageView; a layout with
    // another widget type under this id fails at this point, not later.
    target.mUserHead = finder.castView(view, R.id.user_head, "field 'mUserHead'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.user_name, "field 'mUserName'");
    view = finder.findRequiredView(source, R.id.school_name, "field 'mSchoolName'");
    target.mSchoolName = finder.castView(view, R.id.school_name, "field 'mSchoolName'");
    view = finder.findRequiredView(source, R.id.user_phone, "field 'mUserPhone'");
    target.mUserPhone = finder.castView(view, R.id.user_phone, "field 'mUserPhone'");
    view = finder.findRequiredView(source, R.id.other_account, "field 'mOtherAccount'");
    target.mOtherAccount = finder.castView(view, R.id.other_account, "field 'mOtherAccount'");
    view = finder.findRequiredView(source, R.id.back, "method 'back'");
    // DebouncingOnClickListener drops a click that arrives right after another, so a double tap
    // cannot open the same editor twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
    view = finder.findRequiredView(source, R.id.edit_headphoto, "method 'editHeadPhoto'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editHeadPhoto();
      }
    });
    view = finder.findRequiredView(source, R.id.edit_nickname, "method 'editNickName'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editNickName();
      }
    });
    view = finder.findRequiredView(source, R.id.edit_school, "method 'editSchool'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editSchool();
      }
    });
    view = finder.findRequiredView(source, R.id.edit_phone, "method 'editPhone'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editPhone();
      }
    });
    // The last row forwards to editOtherAccount; the six ids here match the six @OnClick methods
    // in ACEditUserInfo.
    view = finder.findRequiredView(source, R.id.edit_other_account, "method 'editOtherAccount'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editOtherAccount();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only view fields are cleared; the click listeners set in bind stay attached to the views
    // themselves.
    target.mUserHead = null;
    target.mUserName = null;
    target.mSchoolName = null;
    target.mUserPhone = null;
    target.mOtherAccount = null;
  }
}
