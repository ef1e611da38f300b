/*
 * Binds the FRMySpace layout to the fragment. It looks up three views and stores them in the
 * target's fields, then attaches click listeners to the menu views that forward each tap to the
 * matching public method on the target. bind must run on an inflated view hierarchy that contains
 * every id used here, and unbind clears the stored fields once the views are released.
 */
package com.obnetia.xiaoquan.module.myspace;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.obnetia.xiaoquan.R;

public class FRMySpace$$ViewBinder<T extends FRMySpace> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws with the description string in its message when the id is absent
    // from the source, so every id here must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.user_head, "field 'mUserHead'");
    target.mUserHead = finder.castView(view, R.id.user_head, "field 'mUserHead'");
    view = finder.findRequiredView(source, R.id.user_name, "field 'mUserName'");
    target.mUserName = finder.castView(view, R.id.user_name, "field 'mUserName'");
    // The switch_host view is both stored in a field and wired to switchHost, which is why its
    // description names a field and a method.
    view = finder.findRequiredView(source, R.id.switch_host, "field 'switch_host' and method 'switchHost'");
    target.switch_host = finder.castView(view, R.id.switch_host, "field 'switch_host'");
    // DebouncingOnClickListener ignores clicks that arrive before the previous click has been
    // posted through, so a fast double tap calls the target method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.switchHost();
      }
    });
    // From here on the views are used only for their clicks and no field keeps them, so unbind has
    // nothing to clear for them.
    view = finder.findRequiredView(source, R.id.my_setting, "method 'setting'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.setting();
      }
    });
    view = finder.findRequiredView(source, R.id.my_profile, "method 'myProfile'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.myProfile();
      }
    });
    view = finder.findRequiredView(source, R.id.my_watch, "method 'myWatch'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.myWatch();
      }
    });
    view = finder.findRequiredView(source, R.id.my_fans, "method 'myFans'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.myFans();
      }
    });
    view = finder.findRequiredView(source, R.id.my_share, "method 'share'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.share();
      }
    });
    view = finder.findRequiredView(source, R.id.my_feedback, "method 'feedback'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.feedback();
      }
    });
    view = finder.findRequiredView(source, R.id.my_update, "method 'checkUpdate'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.checkUpdate();
      }
    });
    view = finder.findRequiredView(source, R.id.my_logout, "method 'logout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.logout();
      }
    });
  }

  /**
   * Only the three stored fields are nulled; the click listeners remain attached to their views
   * and still reference the target.
   */
  @Override public void unbind(T target) {
    target.mUserHead = null;
    target.mUserName = null;
    target.switch_host = null;
  }
}
