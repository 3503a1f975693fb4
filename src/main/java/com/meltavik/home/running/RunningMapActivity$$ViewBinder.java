/*
 * Connects RunningMapActivity's view fields to its layout. bind creates an InnerUnbinder whose
 * constructor finds the play image and the time, distance and kcal text views by id and assigns
 * them to the target. unbind nulls those fields and the stored target, so a second unbind call
 * throws IllegalStateException.
 */
package com.meltavik.home.running;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.meltavik.R;

public class RunningMapActivity$$ViewBinder<T extends RunningMapActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends RunningMapActivity> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // findRequiredViewAsType fails when the id is missing or the view has another type, and the
      // quoted field name appears in that failure's message.
      target.iv_player = finder.findRequiredViewAsType(source, R.id.iv_play, "field 'iv_player'", ImageView.class);
      target.tvTime = finder.findRequiredViewAsType(source, R.id.tv_time, "field 'tvTime'", TextView.class);
      target.tvDistance = finder.findRequiredViewAsType(source, R.id.tv_distance, "field 'tvDistance'", TextView.class);
      target.tvKcal = finder.findRequiredViewAsType(source, R.id.tv_kcal, "field 'tvKcal'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.iv_player = null;
      target.tvTime = null;
      target.tvDistance = null;
      target.tvKcal = null;

      this.target = null;
    }
  }
}
