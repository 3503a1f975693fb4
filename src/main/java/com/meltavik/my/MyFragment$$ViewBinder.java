/*
 * Binds MyFragment's annotated view fields and its one click handler to views looked up in the
 * given source, and undoes that binding later. bind returns an InnerUnbinder whose constructor
 * fills nine fields of the target and puts a debouncing click listener on eleven views, each
 * forwarding the clicked view to target.OnClick. The unbinder keeps its own reference to every
 * clickable view so unbind can detach those listeners. unbind nulls the target's fields, then the
 * listeners and its own references, and finally its target, so a second unbind throws.
 */
package com.meltavik.my;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.meltavik.R;

public class MyFragment$$ViewBinder<T extends MyFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // All binding work happens in the constructor; the returned Unbinder is the only handle for
    // releasing the views and listeners later.
    return new InnerUnbinder<>(target, finder, source);
  }

  /**
   * Holds the target and the eleven click views between bind and unbind; the target reference
   * doubles as the "still bound" flag.
   */
  protected static class InnerUnbinder<T extends MyFragment> implements Unbinder {
    protected T target;

    /**
     * These click-view fields exist only so unbind can remove listeners. Three of them (menstrual,
     * password, reset) point at the same views as target fields, and are kept here because unbind
     * nulls the target fields before it clears listeners.
     */
    private View alarmClickView;

    private View deviceClickView;

    private View infoClickView;

    private View sendaryClickView;

    private View menstrualClickView;

    private View passwordClickView;

    private View resetClickView;

    private View appNotifyClickView;

    private View otaClickView;

    private View audioClickView;

    private View privacyPolicyClickView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      // One local is reused for every lookup; each value is copied into a target field or a
      // click-view field before the next lookup overwrites it.
      View view;
      // findRequiredViewAsType throws if the id is missing from source or the view has another
      // type; the quoted text names the failing field in that error.
      target.scSendary = finder.findRequiredViewAsType(source, R.id.sc_sendary, "field 'scSendary'", SwitchCompat.class);
      target.scLift = finder.findRequiredViewAsType(source, R.id.sc_lift, "field 'scLift'", SwitchCompat.class);
      // The description names both the field and the handler, so a missing rl_menstrual is
      // reported against both uses.
      view = finder.findRequiredView(source, R.id.rl_menstrual, "field 'rlMenstrual' and method 'OnClick'");
      // castView casts the already found view to the field's type, RelativeLayout here, instead of
      // looking it up a second time.
      target.rlMenstrual = finder.castView(view, R.id.rl_menstrual, "field 'rlMenstrual'");
      menstrualClickView = view;
      // The debouncing listener drops clicks that arrive too soon after one it has already
      // accepted, so a double tap does not open a screen twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // Calls through the captured constructor argument, not this.target; unbind stops these
          // calls by removing the listener, not by nulling the field.
          target.OnClick(p0);
        }
      });
      target.tvUpgradeState = finder.findRequiredViewAsType(source, R.id.tv_ota_state, "field 'tvUpgradeState'", TextView.class);
      target.tvAPPVersionState = finder.findRequiredViewAsType(source, R.id.tv_app_state, "field 'tvAPPVersionState'", TextView.class);
      target.tvVersion = finder.findRequiredViewAsType(source, R.id.tv_version, "field 'tvVersion'", TextView.class);
      view = finder.findRequiredView(source, R.id.rl_password, "field 'llPassword' and method 'OnClick'");
      target.llPassword = finder.castView(view, R.id.rl_password, "field 'llPassword'");
      passwordClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
      target.tvSendary = finder.findRequiredViewAsType(source, R.id.tv_sendary_value, "field 'tvSendary'", TextView.class);
      view = finder.findRequiredView(source, R.id.rl_reset, "field 'rlReset' and method 'OnClick'");
      target.rlReset = finder.castView(view, R.id.rl_reset, "field 'rlReset'");
      resetClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
      // rl_info and the rows below have a handler but no field, so the unbinder's own field is
      // their only reference.
      view = finder.findRequiredView(source, R.id.rl_info, "method 'OnClick'");
      infoClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_device, "method 'OnClick'");
      deviceClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_alarm, "method 'OnClick'");
      alarmClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_app_notify, "method 'OnClick'");
      appNotifyClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_ota, "method 'OnClick'");
      otaClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_audio, "method 'OnClick'");
      audioClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_privacy_policy, "method 'OnClick'");
      privacyPolicyClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.rl_sendary, "method 'OnClick'");
      sendaryClickView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.OnClick(p0);
        }
      });
    }

    @Override
    public void unbind() {
      // A null target means unbind has already run; throwing keeps the listener removal below from
      // hitting null views.
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // Nulling the fragment's fields releases its hold on the view tree once the views are torn
      // down.
      target.scSendary = null;
      target.scLift = null;
      target.rlMenstrual = null;
      target.tvUpgradeState = null;
      target.tvAPPVersionState = null;
      target.tvVersion = null;
      target.llPassword = null;
      target.tvSendary = null;
      target.rlReset = null;

      // Removing each listener drops the anonymous object that captured the target, so the views
      // no longer keep the fragment reachable.
      alarmClickView.setOnClickListener(null);
      alarmClickView = null;
      deviceClickView.setOnClickListener(null);
      deviceClickView = null;
      infoClickView.setOnClickListener(null);
      infoClickView = null;
      sendaryClickView.setOnClickListener(null);
      sendaryClickView = null;
      menstrualClickView.setOnClickListener(null);
      menstrualClickView = null;
      passwordClickView.setOnClickListener(null);
      passwordClickView = null;
      resetClickView.setOnClickListener(null);
      resetClickView = null;
      appNotifyClickView.setOnClickListener(null);
      appNotifyClickView = null;
      otaClickView.setOnClickListener(null);
      otaClickView = null;
      audioClickView.setOnClickListener(null);
      audioClickView = null;
      privacyPolicyClickView.setOnClickListener(null);
      privacyPolicyClickView = null;

      // Cleared last, so the state check at the top fails on any later call.
      this.target = null;
    }
  }
}
