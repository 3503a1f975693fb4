/*
 * Binds a UnitActivity's six unit rows to its fields and sends clicks on those rows and on the
 * back icon to the activity's single OnClick method. bind only creates an InnerUnbinder, whose
 * constructor does every lookup and attaches every listener. The unbinder keeps each clicked view
 * so that unbind can later detach the listeners, clear the activity's fields and then drop the
 * target. A second unbind throws, so the caller must keep the returned object and call unbind
 * exactly once.
 */
package com.meltavik.profile;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.meltavik.R;

public class UnitActivity$$ViewBinder<T extends UnitActivity> implements ViewBinder<T> {
	@Override public Unbinder bind(Finder finder, T target, Object source) {
		// The returned Unbinder is the only handle that can undo these bindings.
		return new InnerUnbinder<>(target, finder, source);
	}

	protected static class InnerUnbinder<T extends UnitActivity> implements Unbinder {
		protected T target;

		/**
		 * Click views are held apart from the target's fields because iv_left has no field on the
		 * activity, yet unbind still has to reach it to remove its listener.
		 */
		private View unitCClickView;
		private View unitFClickView;
		private View unitKGClickView;
		private View unitPBClickView;
		private View unitKMClickView;
		private View unitMLClickView;
		private View leftClickView;

		protected InnerUnbinder(final T target, Finder finder, Object source) {
			this.target = target;

			View view;
			// findRequiredView throws when the id is absent, so the layout must contain all seven
			// ids; the description string only appears in that error message.
			view = finder.findRequiredView(source, R.id.rl_unit_c, "field 'unitC' and method 'OnClick'");
			target.unitC = finder.castView(view, R.id.rl_unit_c, "field 'unitC'");
			unitCClickView = view;
			// All seven listeners call the same OnClick, which switches on the view id; the
			// debouncing listener ignores a click that arrives while an earlier one is still
			// pending, so a fast double tap runs OnClick once.
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override public void doClick(View p0) {
					target.OnClick(p0);
				}
			});
			view = finder.findRequiredView(source, R.id.rl_unit_f, "field 'unitF' and method 'OnClick'");
			target.unitF = finder.castView(view, R.id.rl_unit_f, "field 'unitF'");
			unitFClickView = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override public void doClick(View p0) {
					target.OnClick(p0);
				}
			});
			view = finder.findRequiredView(source, R.id.rl_unit_kg, "field 'unitKG' and method 'OnClick'");
			target.unitKG = finder.castView(view, R.id.rl_unit_kg, "field 'unitKG'");
			unitKGClickView = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override public void doClick(View p0) {
					target.OnClick(p0);
				}
			});
			view = finder.findRequiredView(source, R.id.rl_unit_pb, "field 'unitPB' and method 'OnClick'");
			target.unitPB = finder.castView(view, R.id.rl_unit_pb, "field 'unitPB'");
			unitPBClickView = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override public void doClick(View p0) {
					target.OnClick(p0);
				}
			});
			view = finder.findRequiredView(source, R.id.rl_unit_km, "field 'unitKM' and method 'OnClick'");
			target.unitKM = finder.castView(view, R.id.rl_unit_km, "field 'unitKM'");
			unitKMClickView = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override public void doClick(View p0) {
					target.OnClick(p0);
				}
			});
			view = finder.findRequiredView(source, R.id.rl_unit_ml, "field 'unitML' and method 'OnClick'");
			target.unitML = finder.castView(view, R.id.rl_unit_ml, "field 'unitML'");
			unitMLClickView = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override public void doClick(View p0) {
					target.OnClick(p0);
				}
			});
			// The back icon gets only a listener; no activity field receives it.
			view = finder.findRequiredView(source, R.id.iv_left, "method 'OnClick'");
			leftClickView = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override public void doClick(View p0) {
					target.OnClick(p0);
				}
			});
		}

		@Override public void unbind() {
			T target = this.target;
			// target is nulled at the end of unbind, so this check makes a second call fail here
			// instead of on null views.
			if (target == null) throw new IllegalStateException("Bindings already cleared.");

			target.unitC = null;
			target.unitF = null;
			target.unitKG = null;
			target.unitPB = null;
			target.unitKM = null;
			target.unitML = null;

			// The anonymous listeners hold the target; removing them stops the views from calling
			// OnClick or keeping the activity reachable after unbind.
			unitCClickView.setOnClickListener(null);
			unitCClickView = null;
			unitFClickView.setOnClickListener(null);
			unitFClickView = null;
			unitKGClickView.setOnClickListener(null);
			unitKGClickView = null;
			unitPBClickView.setOnClickListener(null);
			unitPBClickView = null;
			unitKMClickView.setOnClickListener(null);
			unitKMClickView = null;
			unitMLClickView.setOnClickListener(null);
			unitMLClickView = null;
			leftClickView.setOnClickListener(null);
			leftClickView = null;

			this.target = null;
		}
	}
}
