/*
 * ButterKnife view binder for ACInsideForSearch. bind() finds views by id in source and stores
 * them in five target fields, four of them cast to their field types. It wires two click handlers:
 * the empty view calls emptyRefresh() and the back title calls back(). Any missing id makes
 * findRequiredView throw. unbind() nulls the five fields but does not clear either click listener,
 * so the views keep their reference to the target.
 */
package com.obnetia.xiaoquan.module.inside;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class ACInsideForSearch$$ViewBinder<T extends ACInsideForSearch> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.emptyView, "field 'emptyView' and method 'emptyRefresh'");
    // The empty view is stored as a plain View with no cast, and the same lookup also receives the
    // refresh click.
    target.emptyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.emptyRefresh();
      }
    });
    view = finder.findRequiredView(source, R.id.inside_listview, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.inside_listview, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.title_text, "field 'mTopBarTitle'");
    target.mTopBarTitle = finder.castView(view, R.id.title_text, "field 'mTopBarTitle'");
    view = finder.findRequiredView(source, R.id.title_send, "field 'mSendBtn'");
    target.mSendBtn = finder.castView(view, R.id.title_send, "field 'mSendBtn'");
    view = finder.findRequiredView(source, R.id.ptr_frame, "field 'ptrFrame'");
    target.ptrFrame = finder.castView(view, R.id.ptr_frame, "field 'ptrFrame'");
    view = finder.findRequiredView(source, R.id.title_back, "method 'back'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override public void unbind(T target) {
    target.emptyView = null;
    target.mListView = null;
    target.mTopBarTitle = null;
    target.mSendBtn = null;
    target.ptrFrame = null;
  }
}
