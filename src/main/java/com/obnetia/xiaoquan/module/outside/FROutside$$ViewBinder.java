/*
 * Binds FROutside's pull-to-refresh frame and list view from the inflated layout, using
 * findRequiredView so a missing ID fails at bind time.
 */
package com.obnetia.xiaoquan.module.outside;

import android.view.View;

import butterknife.ButterKnife;

import com.obnetia.xiaoquan.R;

public class FROutside$$ViewBinder<T extends FROutside> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ptr_frame, "field 'ptrFrame'");
    target.ptrFrame = finder.castView(view, R.id.ptr_frame, "field 'ptrFrame'");
    view = finder.findRequiredView(source, R.id.outside_listview, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.outside_listview, "field 'mListView'");
  }

  @Override
  public void unbind(final T target) {
    // Clears both fields that bind set, so the fragment stops holding the old view hierarchy.
    target.ptrFrame = null;
    target.mListView = null;
  }
}
