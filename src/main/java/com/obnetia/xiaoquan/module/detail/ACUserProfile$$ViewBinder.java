/*
 * ButterKnife view binder for ACUserProfile. bind() finds each view by id in source, casts three
 * of them into the target's fields, and routes clicks on the back button to target.back().
 * findRequiredView throws when an id is missing. unbind() nulls the three fields but leaves the
 * click listener on the back button.
 */
package com.obnetia.xiaoquan.module.detail;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class ACUserProfile$$ViewBinder<T extends ACUserProfile> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ptr_frame, "field 'ptrFrame'");
    target.ptrFrame = finder.castView(view, R.id.ptr_frame, "field 'ptrFrame'");
    view = finder.findRequiredView(source, R.id.user_profile_listview, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.user_profile_listview, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.profile_name, "field 'mProfileName'");
    target.mProfileName = finder.castView(view, R.id.profile_name, "field 'mProfileName'");
    view = finder.findRequiredView(source, R.id.btn_back, "method 'back'");
    // A DebouncingOnClickListener ignores clicks that arrive in quick succession, so back() is not
    // run twice from one rapid double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override public void unbind(T target) {
    target.ptrFrame = null;
    target.mListView = null;
    target.mProfileName = null;
  }
}
