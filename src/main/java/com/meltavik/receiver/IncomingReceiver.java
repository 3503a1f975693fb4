/*
 * Turns phone state changes into app broadcasts for ringing, off-hook and idle, and only does so
 * while "call_notification" is true. Each state keeps its own static timestamp, and a repeat of
 * that state within 2000 ms is dropped. On idle, a device name starting with "MSMP161" together
 * with a ring broadcast under 3000 ms earlier makes the shared handler post the runnable. After a
 * ring resets sendCount, the runnable sends idle twice, at 2 s and 4 s. Otherwise idle is sent
 * once, immediately.
 */
package com.meltavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.meltavik.app.MyApplication;
import com.meltavik.utils.SPUtils;

/**
 * 广播接收来电状态
 */
public class IncomingReceiver extends BroadcastReceiver {

    public static final String TAG = "IncomingReceiver";
    public static final boolean DEBUG = true;

    /**
     * These are static so that every onReceive call, on any receiver instance, sees the last send
     * times.
     */
    private static long BROAD_OFFHOOK_TIME = 0;
    private static long BROAD_INCOMING_TIME = 0;
    private static long BROAD_IDLE_TIME = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DEBUG) Log.i(TAG, "onReceive() : " + action + "  " + System.currentTimeMillis());
        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            Boolean call_noti = (boolean) SPUtils.get(context, "call_notification", false);
            if (!call_noti) return;

            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            if (stateStr == null) return;
            Intent broadcastIntent;

            if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                if (DEBUG) Log.i(TAG, "EXTRA_STATE_RINGING");
                // A new ring cancels idle sends still pending and restarts the count, so the next
                // delayed idle sends twice again.
                idleHandler.removeCallbacks(runnable);
                sendCount = 0;
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // The timestamp moves only when a broadcast is sent. A second ring 1500 ms after a
                // sent one is dropped, and a third at 2500 ms goes out.
                if ((System.currentTimeMillis() - BROAD_INCOMING_TIME) > 2000 && null != number) {
                    broadcastIntent = new Intent("com.gj.meltavik.ACTION_INCOMING_RINGING");
                    broadcastIntent.putExtra("incoming_number", number);
                    broadcastIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(broadcastIntent);
                    BROAD_INCOMING_TIME = System.currentTimeMillis();
                } else {
                    Log.e(TAG, number == null ? "number is null" : "BROAD_INCOMING_TIME is busy");
                }

            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                if (DEBUG) Log.i(TAG, "EXTRA_STATE_OFFHOOK");
                // The off-hook timestamp is updated even when the broadcast is dropped. Events at
                // 0, 1500 and 3000 ms therefore send only the first, because each one resets the
                // window.
                if ((System.currentTimeMillis() - BROAD_OFFHOOK_TIME) > 2000) {
                    broadcastIntent = new Intent("com.gj.meltavik.ACTION_INCOMING_OFFHOOK");
                    context.sendBroadcast(broadcastIntent);
                }
                BROAD_OFFHOOK_TIME = System.currentTimeMillis();

            } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                if (DEBUG) Log.i(TAG, "EXTRA_STATE_IDLE");
                long current = System.currentTimeMillis();
                // Measured from the last ring broadcast actually sent, not from the last ring
                // event.
                long ring_offhook_idle = current - BROAD_INCOMING_TIME;

                if ((current - BROAD_IDLE_TIME) > 2000) {
                    String GATT_DEVICE_NAME = (String) SPUtils.get(context, "device_name", "");
                    // With a ring broadcast at t, an idle at t+2500 takes the delayed path and one
                    // at t+3500 sends at once.
                    if (!GATT_DEVICE_NAME.isEmpty() && ring_offhook_idle < 3000
                            && GATT_DEVICE_NAME.startsWith("MSMP161")) {
                        idleHandler.postDelayed(runnable, 2000);
                    } else {    // only send once
                        context.sendBroadcast(new Intent("com.gj.meltavik.ACTION_INCOMING_IDLE"));
                    }
                }
                // As with off-hook, the timestamp is updated even when nothing is sent.
                BROAD_IDLE_TIME = System.currentTimeMillis();
            }
        }
    }

    // Static like the times above, so a new ring cancels the idle sends of an earlier receiver.
    static Handler idleHandler = new Handler(Looper.getMainLooper());

    /**
     * sendCount counts delayed idle sends since the last ring, and the runnable stops reposting
     * once it reaches 2. Without a ring in between it may already be 2, and then a post sends
     * once.
     */
    static int sendCount = 0;
    /**
     * Gap between repeated idle sends; the first delay is the literal 2000 in onReceive.
     */
    static final int timeout = 2000;
    static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            Intent broadcastIntent = new Intent("com.gj.meltavik.ACTION_INCOMING_IDLE");
            // The application context is used because this static runnable holds no receiver
            // context.
            MyApplication.getContext().sendBroadcast(broadcastIntent);
            Log.i(TAG, "incoming idle send: " + sendCount);
            sendCount++;
            if (sendCount < 2) {
                idleHandler.postDelayed(this, timeout);
            }
        }
    };
}
