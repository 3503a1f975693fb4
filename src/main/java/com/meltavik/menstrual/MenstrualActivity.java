package com.meltavik.menstrual;

import android.content.Intent;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.meltavik.R;
import com.meltavik.base.BaseActivity;
import com.meltavik.constant.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Menstrual cycle settings: period length, cycle length and the day the last period started.
 * Save stores menstrual_days, menstrual_duration and menstrual_set ("yyyy-MM-dd") and sends
 * ACTION_MENSTRUAL, on which the service writes them to the band.
 */
public class MenstrualActivity extends BaseActivity {
    private static final String TAG = "MenstrualActivity";

    private EditText etDays;
    private EditText etDuration;
    private DatePicker dpStart;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    @Override
    protected int getResourceId() {
        return R.layout.activity_menstrual;
    }

    @Override
    protected void init() {
        setTitleText(R.string.menstrual_title);
        etDays = findViewById(R.id.et_days);
        etDuration = findViewById(R.id.et_duration);
        dpStart = findViewById(R.id.dp_start);

        etDays.setText(String.valueOf(getSPInt(Constant.MENSTRUAL_DAYS, Constant.MENSTRUAL_VALUE_DAYS)));
        etDuration.setText(String.valueOf(getSPInt(Constant.MENSTRUAL_DURATION, Constant.MENSTRUAL_VALUE_DURATION)));

        // Without a stored date (or with an unreadable one) the picker shows today.
        Calendar start = Calendar.getInstance();
        String stored = getSPString(Constant.MENSTRUAL_SET, "");
        if (!stored.isEmpty()) {
            try {
                start.setTime(format.parse(stored));
            } catch (ParseException e) {
                Log.e(TAG, "bad menstrual_set " + stored);
            }
        }
        // A period cannot start in the future.
        dpStart.setMaxDate(System.currentTimeMillis());
        dpStart.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));

        findViewById(R.id.tv_save).setOnClickListener(v -> save());
    }

    /**
     * A value that is not a number stores nothing.
     */
    private void save() {
        int days;
        int duration;
        try {
            days = Integer.parseInt(etDays.getText().toString().trim());
            duration = Integer.parseInt(etDuration.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.settings_invalid_value, Toast.LENGTH_SHORT).show();
            return;
        }
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(dpStart.getYear(), dpStart.getMonth(), dpStart.getDayOfMonth());
        putSP(Constant.MENSTRUAL_DAYS, days);
        putSP(Constant.MENSTRUAL_DURATION, duration);
        putSP(Constant.MENSTRUAL_SET, format.format(start.getTime()));
        sendBroadcast(new Intent(Constant.ACTION_MENSTRUAL));
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
