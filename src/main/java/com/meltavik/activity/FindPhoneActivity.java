/*
 * Shows a dialog-themed screen with a transparent window that closes itself 1.9 seconds after each
 * resume. A static flag records whether it is in the foreground: set in onResume, cleared in
 * onPause and onDestroy.
 */
package com.meltavik.activity;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import butterknife.ButterKnife;

import com.meltavik.R;

public class FindPhoneActivity extends Activity implements MediaPlayer.OnPreparedListener{

    private MediaPlayer mFindPhonePlayer;
    private Vibrator mFindPhoneVibrate;
    Handler closeHandler=new Handler();
    // 显示后自动关闭本界面
    Runnable closeRunnable=new Runnable() {
        @Override
        public void run() {
            Log.i("AAAAA", "Close findphone activity.");
            finish();
        }
    };
    /**
     * Static, so it is shared by all instances and readable without one.
     */
    public static boolean isForeground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the dialog theme applies when the layout is inflated.
        this.setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        setContentView(R.layout.activity_find_phone);
        ButterKnife.bind(this);

        // Colour 0 is ARGB zero, fully transparent, so only the layout is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground=true;
        // Each resume posts another close, so resuming twice within 1.9 seconds queues two finish
        // calls.
        closeHandler.postDelayed(closeRunnable,1900);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground=false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isForeground=false;
        // Drops every pending close, so finish is not called after destruction.
        closeHandler.removeCallbacks(closeRunnable);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


}
