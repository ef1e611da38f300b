/*
 * Binds the layout's pull-to-refresh frame and list view to the fragment's two fields, and stops
 * with an error naming the field if either view is missing.
 */
package com.obnetia.xiaoquan.module.msgbox;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.obnetia.xiaoquan.R;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class FRSysMessage$$ViewBinder<T extends FRSysMessage> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.ptr_frame, "field 'ptrFrame'");
    target.ptrFrame = finder.castView(view, R.id.ptr_frame, "field 'ptrFrame'");
    view = finder.findRequiredView(source, R.id.sys_msgbox_listview, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.sys_msgbox_listview, "field 'mListView'");
  }

  /**
   * Releases both view references. Any use of them after this, before a new bind, meets null.
   */
  @Override public void unbind(T target) {
    target.ptrFrame = null;
    target.mListView = null;
  }
}
