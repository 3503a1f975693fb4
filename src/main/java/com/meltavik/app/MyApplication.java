/*
 * Keeps a static reference to the Application, set at the start of onCreate, so getContext and
 * getInstance return it from then on. onCreate also initialises LitePal for the DataSupport calls
 * and starts BluetoothLeService.
 */
package com.meltavik.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.meltavik.service.BluetoothLeService;

import org.litepal.LitePal;

/**
 * Opens the database and starts the band service when the process starts.
 */
public class MyApplication extends Application {
    public static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LitePal.initialize(this);
        startService(new Intent(this, BluetoothLeService.class));
    }

    public static Context getContext() {
        return instance;
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
