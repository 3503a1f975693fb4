/*
 * Keeps the tab's two readings in preferences and redraws them from there. initView registers this
 * fragment as the service's heart-rate and blood-pressure listener, and onDestroy clears both.
 * Each report writes its values under the Constant keys and then posts showValues to the main
 * looper. The measure buttons broadcast a test action only while the service reports a connection.
 */
package com.meltavik.health;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavik.R;
import com.meltavik.base.BaseFragment;
import com.meltavik.constant.Constant;
import com.meltavik.service.BPInterface;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.service.HRInterface;
import com.meltavik.utils.SPUtils;

/**
 * Health tab: the latest heart rate and blood pressure, and buttons that ask the band to measure.
 * The band's answers arrive on the Bluetooth thread, so they are stored there and shown on the
 * main thread.
 */
public class HealthFragment extends BaseFragment implements HRInterface, BPInterface {
    /**
     * Moves work from the Bluetooth thread onto the main thread, where views may be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Taken in initView, so reports can still store values after the fragment detaches; while it
     * is null, reports are dropped.
     */
    private Context appContext;

    TextView tvHeartRate;
    TextView tvBloodPressure;

    @Override
    public int getViewID() {
        return R.layout.health_fragment;
    }

    @Override
    public void initView() {
        appContext = getContext().getApplicationContext();
        tvHeartRate = getView().findViewById(R.id.tv_heart_rate);
        tvBloodPressure = getView().findViewById(R.id.tv_blood_pressure);
        getView().findViewById(R.id.tv_measure_hr).setOnClickListener(v -> measure(Constant.ACTION_SET_HEART_RATE_TEST));
        getView().findViewById(R.id.tv_measure_bp).setOnClickListener(v -> measure(Constant.ACTION_SET_BLOOD_PRESSURE_TEST));
        BluetoothLeService.setHRInterface(this);
        BluetoothLeService.setBPInterface(this);
        showValues();
    }

    @Override
    public void onDestroy() {
        BluetoothLeService.setHRInterface(null);
        BluetoothLeService.setBPInterface(null);
        super.onDestroy();
    }

    private void measure(String action) {
        // While disconnected nothing is sent, and a toast tells the user.
        if (!BluetoothLeService.getConnectionState()) {
            Toast.makeText(getContext(), getString(R.string.device_not_connect), Toast.LENGTH_LONG).show();
            return;
        }
        // Sent as a broadcast with no extras; this fragment sees results only through reportHR or
        // reportBP.
        getContext().sendBroadcast(new Intent(action));
    }

    @Override
    public void reportHR(int bHR) {
        if (appContext == null) return;
        SPUtils.put(appContext, Constant.HEAR_RATE, bHR);
        // Posted rather than called, so the views are only touched on the main thread; showValues
        // checks isAdded when it runs.
        mainHandler.post(this::showValues);
    }

    @Override
    public void reportBP(int systolic, int diastolic) {
        if (appContext == null) return;
        SPUtils.put(appContext, Constant.SYSTOLIC, systolic);
        SPUtils.put(appContext, Constant.DIASTOLIC, diastolic);
        mainHandler.post(this::showValues);
    }

    /**
     * Shows the stored values, "--" for none; does nothing once the fragment has left its activity.
     */
    private void showValues() {
        if (!isAdded() || tvHeartRate == null || tvBloodPressure == null) return;
        // 0 is the default for a missing value and is shown as health_no_value.
        int hr = getSPInt(Constant.HEAR_RATE, 0);
        int systolic = getSPInt(Constant.SYSTOLIC, 0);
        int diastolic = getSPInt(Constant.DIASTOLIC, 0);
        tvHeartRate.setText(hr > 0 ? getString(R.string.health_hr_value, hr) : getString(R.string.health_no_value));
        // Whether blood pressure is shown depends only on systolic being above 0.
        tvBloodPressure.setText(systolic > 0
                ? getString(R.string.health_bp_value, systolic, diastolic) : getString(R.string.health_no_value));
    }
}
