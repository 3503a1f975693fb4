/*
 * Shows a screen for DFU notifications by inflating activity_dfu_notification when Android creates
 * the activity, and holds no other logic.
 */
package com.meltavik.service.nordic.nordicdfu;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.meltavik.R;

public class DfuNotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dfu_notification);
    }
}
