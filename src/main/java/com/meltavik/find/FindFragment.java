/*
 * Shows the stored weather text and opens the running screens. initView wires the two entries and
 * registers for ACTION_WEATHER_CHANGED, so each new result is shown. It then shows whatever
 * weather is already stored. Finally it either starts the weather directly or asks for fine
 * location. locationPermission is the single entry that starts or refreshes Weather.
 */
package com.meltavik.find;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meltavik.R;
import com.meltavik.base.BaseFragment;
import com.meltavik.find.weather.Weather;
import com.meltavik.home.running.RunningMapActivity;
import com.meltavik.home.running.RunningRecordActivity;

/**
 * Find tab: the weather of the phone's location and the entries to running and its record.
 * The weather starts once location is granted, here or in MainActivity.onRequestPermissionsResult.
 */
public class FindFragment extends BaseFragment {
    /**
     * Request code that comes back in the activity's permission callback.
     */
    private static final int REQUEST_LOCATION = 1001;

    /**
     * Null until initView runs, which showWeather checks.
     */
    TextView tvWeather;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Weather.ACTION_WEATHER_CHANGED.equals(intent.getAction())) {
                showWeather();
            }
        }
    };

    @Override
    public int getViewID() {
        return R.layout.find_fragment;
    }

    @Override
    public void initView() {
        tvWeather = getView().findViewById(R.id.tv_weather);
        getView().findViewById(R.id.rl_run).setOnClickListener(v ->
                startActivity(new Intent(getContext(), RunningMapActivity.class)));
        getView().findViewById(R.id.rl_record).setOnClickListener(v ->
                startActivity(new Intent(getContext(), RunningRecordActivity.class)));

        // Registered here and unregistered in onDestroy; both must stay paired.
        getContext().registerReceiver(receiver, new IntentFilter(Weather.ACTION_WEATHER_CHANGED));
        showWeather();

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationPermission();
        } else {
            // Requested through the activity, so the answer reaches the activity's
            // onRequestPermissionsResult and not this fragment's.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // for instance when initView did not run, so the exception is caught.
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Location may be used: starts the weather, or refreshes it when it already runs.
     */
    public void locationPermission() {
        Weather weather = Weather.getInstance();
        // Reuses the existing Weather rather than creating a second one; getContext is checked
        // because this can be called while the fragment is detached.
        if (weather != null) {
            weather.refreshWeather();
        } else if (getContext() != null) {
            Weather.InitWeather(getContext());
        }
    }

    private void showWeather() {
        if (tvWeather == null || getContext() == null) return;
        String text = Weather.getWeatherText(getContext());
        // An empty stored text means no weather has arrived yet, and find_weather_none is shown
        // instead.
        tvWeather.setText(text.isEmpty() ? getString(R.string.find_weather_none) : text);
    }
}
