/*
 * Wires the registration-completion screen's views and click handlers into an ACRegisitComplete
 * instance. bind looks up each required view in the source by id and casts it into the matching
 * target field. It attaches click listeners that forward to the target's confirm, back,
 * selectPortrait, setMale and setFemale methods. unbind later clears the seven view fields so the
 * target no longer holds them.
 */
package com.obnetia.xiaoquan.module.login;

import android.view.View;

import butterknife.ButterKnife;

import com.obnetia.xiaoquan.R;

public class ACRegisitComplete$$ViewBinder<T extends com.obnetia.xiaoquan.module.login.ACRegisitComplete> implements ButterKnife.ViewBinder<T> {
  /**
   * The description string passed with each lookup names the field or method it serves, so a
   * missing or wrongly typed view produces an error that says which binding failed;
   * findRequiredView fails rather than handing back null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.male_icon, "field 'mMaleIcon'");
    target.mMaleIcon = finder.castView(view, R.id.male_icon, "field 'mMaleIcon'");
    view = finder.findRequiredView(source, R.id.female_icon, "field 'mFemaleIcon'");
    target.mFemaleIcon = finder.castView(view, R.id.female_icon, "field 'mFemaleIcon'");
    view = finder.findRequiredView(source, R.id.school, "field 'mSchoolView'");
    target.mSchoolView = finder.castView(view, R.id.school, "field 'mSchoolView'");
    view = finder.findRequiredView(source, R.id.nickname_hint, "field 'mNickNameHint'");
    target.mNickNameHint = finder.castView(view, R.id.nickname_hint, "field 'mNickNameHint'");
    view = finder.findRequiredView(source, R.id.nickname, "field 'mNickName'");
    target.mNickName = finder.castView(view, R.id.nickname, "field 'mNickName'");
    view = finder.findRequiredView(source, R.id.portrait, "field 'mPortraitView'");
    target.mPortraitView = finder.castView(view, R.id.portrait, "field 'mPortraitView'");
    view = finder.findRequiredView(source, R.id.scroll, "field 'mSrollView'");
    target.mSrollView = finder.castView(view, R.id.scroll, "field 'mSrollView'");
    view = finder.findRequiredView(source, R.id.confirm, "method 'confirm'");
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double tap on
    // confirm does not call it twice and start two uploads.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.confirm();
      }
    });
    view = finder.findRequiredView(source, R.id.back, "method 'back'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.back();
      }
    });
    view = finder.findRequiredView(source, R.id.change_portrait, "method 'selectPortrait'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.selectPortrait();
      }
    });
    view = finder.findRequiredView(source, R.id.sex_male, "method 'setMale'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.setMale();
      }
    });
    view = finder.findRequiredView(source, R.id.sex_female, "method 'setFemale'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.setFemale();
      }
    });
  }

  /**
   * Only the view fields are nulled here; the click listeners set in bind stay attached to the
   * views themselves.
   */
  @Override public void unbind(T target) {
    target.mMaleIcon = null;
    target.mFemaleIcon = null;
    target.mSchoolView = null;
    target.mNickNameHint = null;
    target.mNickName = null;
    target.mPortraitView = null;
    target.mSrollView = null;
  }
}
