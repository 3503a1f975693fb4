/*
 * Shows today's step count as text and on a StepsCanvasView, measured against the target read with
 * getSPInt. initView, onResume and the three broadcast actions all call updateSport, which starts
 * a StepTask for the day from local midnight. The task's callback passes the rows to setTodayStep,
 * which shows the highest step value among them. Views must be bound before initView, since it
 * uses tvStepGoal and canvasView. The receiver registered in initView is unregistered in
 * onDestroy.
 */
package com.meltavik.home.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.meltavik.R;
import com.meltavik.base.BaseFragment;
import com.meltavik.constant.Constant;
import com.meltavik.home.HomeFragment;
import com.meltavik.model.StateModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StepFragment extends BaseFragment {
    public static final long DAY_SECONDSMILLS = 86399000L;
    public static final int HOUR_SECONDS = 3600;
    private static final String TAG = StepFragment.class.getSimpleName();
    private static final boolean DEBUG = true;

    StepsCanvasView canvasView;
    TextView tvStep;
    TextView tvStepGoal;

    StepHistoryFragment historyFragment;
    HomeFragment homeFragment;

    private int todayStep = 0;
    private String address = "";

    /**
     * Holds the query in flight, if any; updateSport checks its status so that queries never
     * overlap.
     */
    StepTask todayTask = null;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.gj.meltavik.ACTION_SYNC_END":
                case "com.gj.meltavik.ACTION_ACTION_CHANGED":
                case "com.gj.meltavik.ACTION_READ_FIRMWARE_VERSION":
                    // todayStep takes the extra (0 if missing), but the query started by
                    // updateSport replaces it when that query finds rows.
                    todayStep = intent.getIntExtra("steps", 0);
                    updateSport();
                    break;
            }
        }
    };

    @Override
    public int getViewID() {
        return R.layout.step_fragment;
    }

    @Override
    public void initView() {
        updateSport();

        IntentFilter filter = new IntentFilter("com.gj.meltavik.ACTION_SYNC_END");
        filter.addAction("com.gj.meltavik.ACTION_ACTION_CHANGED");
        filter.addAction("com.gj.meltavik.ACTION_READ_FIRMWARE_VERSION");
        getContext().registerReceiver(receiver, filter);

        // The goal text and the canvas target both use target_steps, which defaults to
        // Constant.DEFAULT_STEPS.
        tvStepGoal.setText(String.format(Locale.CHINA, getResources().getString(R.string.steps_goal), getSPInt("target_steps", Constant.DEFAULT_STEPS)));
        canvasView.init();
        canvasView.setTargetSteps(getSPInt("target_steps", Constant.DEFAULT_STEPS));
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reading the target again here picks up changes made while the fragment was paused.
        canvasView.setTargetSteps(getSPInt("target_steps", Constant.DEFAULT_STEPS));
        updateSport();
    }

    @Override
    public void onDestroy() {
        if (DEBUG) Log.d(TAG, "onDestroy()");
        // unregisterReceiver throws if the receiver was never registered, for example when
        // initView did not run, so the error is caught here.
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void OnClick(View view) {
        HomeFragment.getInstance().showFragment(R.layout.step_history_fragment);
    }

    /**
     * Keeps the parent HomeFragment in homeFragment; OnClick itself goes through
     * HomeFragment.getInstance().
     */
    public static StepFragment newStepFragment(HomeFragment fragment) {
        StepFragment sf = new StepFragment();
        sf.homeFragment = fragment;
        return sf;
    }

    private void updateSport() {
        address = getSPString("data_address");
        if (DEBUG) Log.d(TAG, "updateSport - address: " + address);
        // set today's step
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            String todayStart = sdf.format(new Date());
            // Formatting as yyyy/MM/dd and parsing back drops the time of day, which gives local
            // midnight in ms; 15:42 maps to 00:00 of the same day.
            long todayStartMs = sdf.parse(todayStart).getTime();
            if (todayTask == null) {
                todayTask = new StepTask(new TaskCallback() {
                    @Override
                    public void finish(List dbDatas) {
                        setTodayStep(dbDatas);
                    }
                });
                todayTask.execute(todayStartMs, 0, address);
            } else if (todayTask.getStatus() == AsyncTask.Status.RUNNING) {
                return;
            } else {
                todayTask = new StepTask(new TaskCallback() {
                    @Override
                    public void finish(List dbDatas) {
                        setTodayStep(dbDatas);
                    }
                });
                todayTask.execute(todayStartMs, 0, address);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display the current number of steps
     */
    private void setTodayStep(List<StateModel> dbDatas) {
        // An empty result resets the canvas and the step text to 0.
        if (dbDatas == null || dbDatas.isEmpty()) {
            tvStep.setText(0 + "");
            canvasView.setSteps(0);
            return;
        } else {
            // The displayed count is the highest record's steps.
            todayStep = getMaxSteps(dbDatas);
            if (DEBUG) Log.d(TAG, "today step: " + todayStep);
            tvStep.setText(todayStep + "");

            canvasView.setSteps(todayStep);
        }
    }

    /**
     * Starts from the last record and scans backward, keeping the largest steps value; for steps
     * 120, 300 and 250 it starts at 250 and returns 300. If an exception occurs mid-scan, the
     * maximum found so far is returned.
     */
    private int getMaxSteps(List<StateModel> datas) {
        int preMax = 0;
        try {
            if (datas == null || datas.isEmpty()) return 0;

            preMax = datas.get(datas.size() - 1).getSteps();
            for (int i = datas.size() - 1; i >= 0; i--) {// 由于计步的特殊性，这里的condition当这个数据是最高的较为准确
                if (datas.get(i).getSteps() > preMax) {
                    preMax = datas.get(i).getSteps();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return preMax;
    }
}
