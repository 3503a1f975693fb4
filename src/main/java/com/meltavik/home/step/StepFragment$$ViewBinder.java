/*
 * Binds StepFragment's canvasView, tvStep and tvStepGoal to the views with the matching IDs in
 * source. Clicks on the history icon go through a listener that drops rapid repeats and then reach
 * the fragment's OnClick. All lookups are required, so a layout that lacks one of these IDs fails
 * at bind time. unbind clears the fields and the listener, and a second call throws
 * IllegalStateException.
 */
package com.meltavik.home.step;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.meltavik.R;

public class StepFragment$$ViewBinder<T extends StepFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends StepFragment> implements Unbinder {
    protected T target;

    /**
     * Kept only so that unbind can detach its click listener.
     */
    private View historyIconView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.canvasView = finder.findRequiredViewAsType(source, R.id.cavas_kcal, "field 'canvasView'", StepsCanvasView.class);
      target.tvStep = finder.findRequiredViewAsType(source, R.id.tv_step, "field 'tvStep'", TextView.class);
      target.tvStepGoal = finder.findRequiredViewAsType(source, R.id.tv_step_goal, "field 'tvStepGoal'", TextView.class);
      historyIconView = finder.findRequiredView(source, R.id.iv_history_icon, "method 'OnClick'");
      historyIconView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          target.OnClick(view);
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.canvasView = null;
      target.tvStep = null;
      target.tvStepGoal = null;

      historyIconView.setOnClickListener(null);
      historyIconView = null;

      // Nulling target makes any later unbind call throw.
      this.target = null;
    }
  }
}
