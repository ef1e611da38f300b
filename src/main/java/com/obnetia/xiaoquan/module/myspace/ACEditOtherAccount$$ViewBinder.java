/*
 * Connects the account-binding screen to its layout. bind looks up the two required switch images
 * and stores them in the target's fields. It also attaches debounced click listeners that call
 * bindQQ, bindWX and back on the target. unbind clears the two stored views.
 */
package com.obnetia.xiaoquan.module.myspace;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class ACEditOtherAccount$$ViewBinder<T extends com.obnetia.xiaoquan.module.myspace.ACEditOtherAccount> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout, and the quoted text names the
    // field and method in that failure message.
    view = finder.findRequiredView(source, R.id.qq_bind_state, "field 'qqState' and method 'bindQQ'");
    target.qqState = finder.castView(view, R.id.qq_bind_state, "field 'qqState'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.bindQQ();
      }
    });
    view = finder.findRequiredView(source, R.id.wx_bind_state, "field 'wxState' and method 'bindWX'");
    target.wxState = finder.castView(view, R.id.wx_bind_state, "field 'wxState'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.bindWX();
      }
    });
    view = finder.findRequiredView(source, R.id.back, "method 'back'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.back();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Only the two view fields are cleared; the click listeners stay attached to the views
    // themselves.
    target.qqState = null;
    target.wxState = null;
  }
}
