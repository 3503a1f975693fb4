/*
 * Binds MainActivity's four view fields to views looked up by resource id in the given source, and
 * clears them again. bind creates an InnerUnbinder whose constructor does every lookup and keeps
 * the target. unbind nulls the same four fields and then drops the target, so a second unbind
 * throws IllegalStateException.
 */
package com.meltavik.activity;

import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.meltavik.R;
import com.google.android.material.tabs.TabLayout;

public class MainActivity$$ViewBinder<T extends MainActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends MainActivity> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Each required lookup gets the field's description string, which the finder uses in its
      // error when the view is missing or has the wrong type.
      target.tabbar = finder.findRequiredViewAsType(source, R.id.main_tabLayout, "field 'tabbar'", TabLayout.class);
      target.pager = finder.findRequiredViewAsType(source, R.id.vp_viewpager, "field 'pager'", ViewPager.class);
      target.rootView = finder.findRequiredView(source, R.id.root_view, "field 'rootView'");
      target.rl_ad = finder.findRequiredViewAsType(source, R.id.rl_ad, "field 'rl_ad'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A null target means unbind already ran.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.tabbar = null;
      target.pager = null;
      target.rootView = null;
      target.rl_ad = null;

      this.target = null;
    }
  }
}
