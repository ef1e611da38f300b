/*
 * Binds ACSelectSchool to its layout: bind looks up four required views, stores the list and the
 * search field in the target's fields, and attaches click listeners that call requestData and
 * back. unbind clears only the two stored fields.
 */
package com.obnetia.xiaoquan.module.school;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class ACSelectSchool$$ViewBinder<T extends ACSelectSchool> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, and the description string
    // given here names the field or method in that error.
    view = finder.findRequiredView(source, R.id.school_list, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.school_list, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.search_text, "field 'mSearchText'");
    target.mSearchText = finder.castView(view, R.id.search_text, "field 'mSearchText'");
    view = finder.findRequiredView(source, R.id.search_btn, "method 'requestData'");
    // DebouncingOnClickListener ignores further clicks until the main thread has run again, so a
    // fast double tap starts one request, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.requestData();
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
    // Only the fields are cleared; the click listeners set in bind stay on their views.
    target.mListView = null;
    target.mSearchText = null;
  }
}
