/*
 * Shows today's steps and last night's sleep. It adds one StepFragment child into fl_step, then
 * loads the night's records through SleepTask and passes them to SleepView and to MainActivity's
 * sleep background. The sleep data reloads on every sync-end broadcast and on each tab selection
 * once the view exists. The receiver is registered in initView and unregistered in onDestroy. At
 * most one step-history sub fragment sits in fl_sub until backPress removes it.
 */
package com.meltavik.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;

import com.meltavik.R;
import com.meltavik.activity.MainActivity;
import com.meltavik.base.BaseFragment;
import com.meltavik.home.sleep.SleepTask;
import com.meltavik.home.sleep.SleepView;
import com.meltavik.home.step.StepFragment;
import com.meltavik.home.step.StepHistoryFragment;
import com.meltavik.home.step.TaskCallback;
import com.meltavik.model.StateModel;

import java.util.Calendar;
import java.util.List;

/**
 * The steps tab: today's steps (StepFragment, a child fragment) above last night's sleep chart.
 * Sub views such as the step history are shown on top in fl_sub until backPress removes them.
 */
public class HomeFragment extends BaseFragment {
    private static final String TAG = "HomeFragment";
    /**
     * Set by every constructor call, so getInstance returns the most recently built instance, or
     * null before any is built.
     */
    private static HomeFragment instance;

    private SleepView sleepView;
    private BaseFragment subFragment;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.gj.meltavik.ACTION_SYNC_END".equals(intent.getAction())) {
                loadSleep();
            }
        }
    };

    public HomeFragment() {
        instance = this;
    }

    public static HomeFragment getInstance() {
        return instance;
    }

    @Override
    public int getViewID() {
        return R.layout.home_fragment;
    }

    @Override
    public void initView() {
        sleepView = getView().findViewById(R.id.sleep_view);
        // A recreated fragment gets its child StepFragment back from the child manager, so this
        // check stops a second one being stacked in fl_step.
        if (getChildFragmentManager().findFragmentById(R.id.fl_step) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_step, StepFragment.newStepFragment(this))
                    .commit();
        }
        loadSleep();

        IntentFilter filter = new IntentFilter("com.gj.meltavik.ACTION_SYNC_END");
        // Registered once per initView; the try in onDestroy absorbs the exception
        // unregisterReceiver throws when no registration happened.
        getContext().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Called by MainActivity whenever tab 0 is selected, also before this page has a view.
     */
    public void onSelected(View rootView) {
        // The page may not be attached yet, so the colour comes through rootView's resources.
        if (rootView != null)
            rootView.setBackgroundColor(rootView.getResources().getColor(R.color.white));
        // Before initView runs there is no SleepView to fill, so loading now would have nowhere to
        // put the result.
        if (sleepView == null) return;
        loadSleep();
    }

    /**
     * Shows the sub view for the given layout on top of the tab; only the step history exists.
     */
    public void showFragment(int layout) {
        // Any other layout, a history already shown, or a fragment without a view yet makes this a
        // no-op, which keeps fl_sub at one sub fragment.
        if (layout != R.layout.step_history_fragment || subFragment != null || getView() == null) return;
        subFragment = new StepHistoryFragment();
        // commitNow applies the add synchronously, so the sub fragment is attached by the time
        // this returns.
        getChildFragmentManager().beginTransaction().add(R.id.fl_sub, subFragment).commitNow();
    }

    public View getSubView() {
        return subFragment == null ? null : subFragment.getView();
    }

    @Override
    public boolean backPress() {
        if (subFragment == null) return false;
        // Removed synchronously before subFragment is cleared, so a later showFragment starts from
        // an empty fl_sub.
        getChildFragmentManager().beginTransaction().remove(subFragment).commitNow();
        subFragment = null;
        return true;
    }

    /**
     * Last night runs from yesterday 18:00 to today 12:00.
     */
    private void loadSleep() {
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 12);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        // Cloning keeps end fixed. For example, at 09:30 on the 5th, end is the 5th at 12:00 and
        // start becomes the 4th at 18:00, an 18-hour window, whatever the current hour.
        Calendar start = (Calendar) end.clone();
        start.add(Calendar.DAY_OF_MONTH, -1);
        start.set(Calendar.HOUR_OF_DAY, 18);
        String address = getSPString("data_address");
        Log.d(TAG, "loadSleep - address: " + address);
        new SleepTask(new TaskCallback() {
            @Override
            public void finish(List dbDatas) {
                setSleep(dbDatas);
            }
        }).execute(String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis()), address);
    }

    private void setSleep(List<StateModel> dbDatas) {
        if (sleepView == null) return;
        sleepView.setData(dbDatas);
        // A null list (a failed load) and an empty list both count as no sleep for the background.
        boolean hasSleep = dbDatas != null && !dbDatas.isEmpty();
        // Only MainActivity has the sleep background switch; any other host activity just gets the
        // chart.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setSleepBG(hasSleep);
    }
}
