/*
 * Shows the running-record layout and contains no other logic.
 */
package com.meltavik.home.running;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.meltavik.R;

public class RunningRecordActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_running_record);
    }
}
