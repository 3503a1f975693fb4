/*
 * Starts a Nordic DFU firmware update for one BLE device from a zip file on disk, and reports its
 * progress to the rest of the app as broadcasts. Callers set the device address and zip path, then
 * call startDFU, which checks both before handing them to a DfuServiceInitiator that runs
 * NordicDFUService. The one listener field turns library callbacks into intents: percent updates
 * go out as ACTION_NORDIC_OTA_PROGRESS. Completion and abort clear the "nordic_dfu" preference and
 * send ACTION_NORDIC_OTA_FINISH, while errors clear the same flag but reuse the progress action
 * with an error extra.
 */
package com.meltavik.service.nordic.nordicdfu;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltavik.utils.SPUtils;

import java.io.File;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * NordicDfu Nordic dfu升级help类
 */
public class NordicDfu {
    private static final String TAG = "NordicDFU";

    /**
     * Path of the firmware zip, which startDFU checks exists on disk before the service is
     * started.
     */
    String zipFile;

    /**
     * Device address handed to the DfuServiceInitiator constructor. startDFU refuses to run while
     * it is null.
     */
    String device;

    /**
     * Used to start the service, register the listener, write the preference and send every
     * broadcast, so callbacks stay tied to this context.
     */
    Context context;

    public NordicDfu(Context context) {
        this.context = context;
    }

    //设置配对设备
    public void setDevice(String device) {
        this.device = device;
    }

    //设置zip文件路径
    public void setZipFile(String zipFile) {
        this.zipFile = zipFile;
    }

   //开始升级
    public boolean startDFU() {
        // Each failed check logs and returns false before anything is started or broadcast, so no
        // listener is registered on these paths.
        if (device == null) {
            Log.e(TAG, "device is null");
            return false;
        }
        if (zipFile == null) {
            Log.e(TAG, "zip file is null");
            return false;
        }
        File f = new File(zipFile);
        if (!f.exists()) {
            Log.e(TAG, "zip file not exist");
            return false;
        }
        // Fixed settings for every update: bond kept, DFU forced, no foreground notification,
        // buttonless secure DFU allowed. The MTU passed is 135 - 2 = 133.
        final DfuServiceInitiator starter = new DfuServiceInitiator(device)
                .setDeviceName("N116")
                .setKeepBond(true)
                .setForceDfu(true)
                .setForeground(false)
                .setDisableNotification(true)
                .setPacketsReceiptNotificationsEnabled(false)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true).setZip(zipFile).setMtu(135 - 2);
        starter.start(context, NordicDFUService.class);

        // Registered after start. This same listener field is unregistered on completion, abort or
        // error.
        DfuServiceListenerHelper.registerProgressListener(context, listener);
        // Tells receivers an update has begun; this is sent only after the service start and
        // listener registration succeed without throwing.
        Intent notifyIntent = new Intent("com.gj.meltavik.ACTION_NORDIC_OTA");
        context.sendBroadcast(notifyIntent);
        return true;
    }

    /**
     * Only progress, completion, abort and error have effects; the connection and start-up
     * callbacks are left empty.
     */
    private final DfuProgressListener listener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
        }

        @Override
        public void onDeviceConnected(final String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent,
                                      final float speed, final float avgSpeed,
                                      final int currentPart, final int partsTotal) {
            // Each call sends one broadcast with the integer percent in "nordic_progress", so
            // receivers see every step the library reports.
            Log.d(TAG, "percent: " + percent + "%");

            //发送进度
            Intent notifyIntent = new Intent("com.gj.meltavik.ACTION_NORDIC_OTA_PROGRESS");
            notifyIntent.putExtra("nordic_progress", percent);
            context.sendBroadcast(notifyIntent);
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.d(TAG, "onFirmwareValidating");
        }


        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d(TAG, "onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            Log.d(TAG, "onDeviceDisconnected");
        }


        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Unregisters first so this listener gets no further events for a finished run;
            // completion, abort and error all do this.
            DfuServiceListenerHelper.unregisterProgressListener(context, listener);

            // Resets the "nordic_dfu" flag so other code reading it no longer sees an update in
            // progress.
            SPUtils.put(context,"nordic_dfu",false);
            //发送升级结束
            Intent notifyIntent = new Intent("com.gj.meltavik.ACTION_NORDIC_OTA_FINISH");
            context.sendBroadcast(notifyIntent);
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            DfuServiceListenerHelper.unregisterProgressListener(context, listener);
            SPUtils.put(context,"nordic_dfu",false);
            //发送升级结束
            Intent notifyIntent = new Intent("com.gj.meltavik.ACTION_NORDIC_OTA_FINISH");
            context.sendBroadcast(notifyIntent);
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            DfuServiceListenerHelper.unregisterProgressListener(context, listener);
            SPUtils.put(context,"nordic_dfu",false);
           //提示升级失败
            Intent notifyIntent = new Intent("com.gj.meltavik.ACTION_NORDIC_OTA_PROGRESS");
            notifyIntent.putExtra("nordic_error", message);
            context.sendBroadcast(notifyIntent);


        }
    };
}
