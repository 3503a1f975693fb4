/*
 * Profile screen. It loads the current profile through UserModel.user() into three fields and a
 * gender choice. On save it parses all three numbers before storing anything, writes them with the
 * gender, broadcasts ACTION_SET_PROFILE so the service sends them to the band, and closes. The
 * unit row opens UnitActivity.
 */
package com.meltavik.profile;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.meltavik.R;
import com.meltavik.base.BaseActivity;
import com.meltavik.constant.Constant;
import com.meltavik.model.UserModel;

/**
 * Profile screen: height (cm), weight (kg), age and gender. Nothing is stored until tv_save is
 * pressed; then the values go to preferences and ACTION_SET_PROFILE tells the band.
 */
public class ProfileActivity extends BaseActivity {

    private EditText etHeight;
    private EditText etWeight;
    private EditText etAge;
    private RadioGroup rgGender;

    @Override
    protected int getResourceId() {
        return R.layout.activity_profile;
    }

    @Override
    protected void init() {
        setTitleText(R.string.profile_title);
        etHeight = findViewById(R.id.et_height);
        etWeight = findViewById(R.id.et_weight);
        etAge = findViewById(R.id.et_age);
        rgGender = findViewById(R.id.rg_gender);

        // Missing preferences show their defaults.
        UserModel user = UserModel.user();
        etHeight.setText(String.valueOf(user.height));
        // Weight is a float, so a stored 60 shows as 60.0.
        etWeight.setText(String.valueOf(user.weight));
        etAge.setText(String.valueOf(user.age));
        // user_sex: 0 is male, 1 is female.
        rgGender.check(user.gender == 1 ? R.id.rb_female : R.id.rb_male);

        // The service reads the distance unit when it builds the profile packet, so the unit
        // chosen there reaches the band with the next profile broadcast.
        findViewById(R.id.rl_unit).setOnClickListener(
                v -> startActivity(new Intent(this, UnitActivity.class)));
        findViewById(R.id.tv_save).setOnClickListener(v -> save());
    }

    /**
     * A value that is not a number stores nothing.
     */
    private void save() {
        int height;
        float weight;
        int age;
        // Everything is parsed before anything is stored, so one bad field leaves all stored
        // values as they were. For example, 170, 65.5 and abc give a toast and no change.
        try {
            height = Integer.parseInt(etHeight.getText().toString().trim());
            weight = Float.parseFloat(etWeight.getText().toString().trim());
            age = Integer.parseInt(etAge.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.settings_invalid_value, Toast.LENGTH_SHORT).show();
            return;
        }
        putSP(Constant.USER_HEIGHT, height);
        putSP(Constant.USER_WEIGHT, weight);
        putSP(Constant.USER_AGE, age);
        // Stored as 1 for female and 0 otherwise; init always checks one button.
        putSP(Constant.USER_GENDER, rgGender.getCheckedRadioButtonId() == R.id.rb_female ? 1 : 0);
        // The service ignores this broadcast while the band is not connected; the values stay
        // stored, but the band gets them only with a later profile broadcast.
        sendBroadcast(new Intent(Constant.ACTION_SET_PROFILE));
        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}
