// Stands in for the parts of Android that Robolectric leaves to the caller: it creates the services
// the app started, lets time pass on the main looper, and clears the app's static link state
// between runs in one process.
package com.meltavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.meltavik.service.BluetoothLeService;
import com.meltavik.service.dialog.SuotaBLE;
import com.meltavik.service.dialog.SuotaManager;
import com.meltavik.update.TelinkOta;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public class AppHost {
    public static final String BAND_ADDRESS = "C0:11:22:33:44:55";
    public static final String BAND_NAME = "MS-Band";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what a previous run left in static fields, then creates the BluetoothLeService that
     * MyApplication started.
     */
    public static BluetoothLeService startService() {
        BluetoothLeService.disconnect();
        BluetoothLeService.sOtaType = 0;
        BluetoothLeService.mxdBinBuf = null;
        BluetoothLeService.mxdBinCnt = 0;
        TelinkOta.close();
        SuotaManager.release();
        SuotaBLE.release();
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null) started = new Intent(app(), BluetoothLeService.class);
        ServiceController<BluetoothLeService> c = Robolectric.buildService(BluetoothLeService.class, started);
        return c.create().startCommand(0, 1).get();
    }

    public static BandStandIn bondBand(int otaType) {
        return new BandStandIn(app(), BAND_ADDRESS, BAND_NAME, otaType).install();
    }

    /**
     * Runs what is due on the main looper, then lets time pass in steps until done() holds or
     * maxMillis have passed. Returns done().
     */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        idle();
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20); // lets the app's own threads (network, AsyncTask) move on too
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return done.getAsBoolean();
    }

    /**
     * Runs main-looper tasks one at a time until done() holds; for states that the next tasks end.
     */
    public static boolean stepUntil(BooleanSupplier done, int maxTasks) {
        for (int i = 0; i < maxTasks && !done.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) break;
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return done.getAsBoolean();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next activity the app started, or null.
     */
    public static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
