/*
 * Sends requests through static BluetoothLeService calls and resends the last one when no reply
 * comes. Each public send method stores its type and arguments, sends, and posts sendRunnable on
 * the main looper after TIMEOUT ms. ProtocolV3 calls cancelCallback for each received packet,
 * which removes the pending resend and resets the counter. When the timer fires, resend repeats
 * the stored request through the same public method, which posts a new timer.
 */
package com.meltavik.service.nordic;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meltavik.service.BluetoothLeService;

public class V3Message {
    private static final int N116_START_SYNC = 1;
    private static final int N116_SLEEP_DATA = 2;
    private static final int N116_DELETE_STEP = 3;
    private static final int N116_ANALY = 4;
    private static final int N116_STEP = 5;
    private static final int N116_CURRENT = 6;

    /**
     * -1 until the first send; resend's switch matches no case for it.
     */
    private int type = -1;
    private int startNum;
    private int syncYear, syncMonth, syncDay, syncNum;
    private int stepNum;
    private int analyYear, analyMonth, analyDay;

    private int resendCount = 0;
    /**
     * Bound to the main looper, so resend runs on the main thread whichever thread sent the
     * request.
     */
    private Handler sendHandler = new Handler(Looper.getMainLooper());
    private static final int MAX_RESEND = 2;
    private static final int TIMEOUT = 2000;
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            resend();
        }
    };

    /**
     * called on message received
     */
    protected void cancelCallback() {
        // removeCallbacks drops every pending post of sendRunnable, including extra ones left by
        // several sends before a reply.
        resendCount = 0;
        sendHandler.removeCallbacks(sendRunnable);
    }

    /**
     * resend if timeout
     */
    private void resend() {
        Log.e("V3Message", "resend()");
        // With MAX_RESEND 2 the first timeout makes the count 1 and resends; the second makes it 2
        // and gives up. So a request goes out at most twice, and then the count goes back to 0.
        ++resendCount;
        if (resendCount >= MAX_RESEND) {
            Log.e("V3Message", "resend timeout");
            resendCount = 0;
            return;
        }
        // Calling the public method again rewrites the same fields and posts a fresh timer, while
        // resendCount is not reset, so the limit still holds.
        switch (type) {
            case N116_START_SYNC:
                startSync(startNum);
                break;
            case N116_SLEEP_DATA:
                syncSleep(syncYear, syncMonth, syncDay, syncNum);
                break;
            case N116_DELETE_STEP:
                deleteStep();
                break;
            case N116_ANALY:
                analySleep(analyYear, analyMonth, analyDay);
                break;
            case N116_STEP:
                syncStep(stepNum);
                break;
            case N116_CURRENT:
                syncCurrent();
                break;
        }
    }

    public void analySleep(int y, int m, int d) {
        type = N116_ANALY;
        analyDay = d;
        analyMonth = m;
        analyYear = y;
        BluetoothLeService.analySleep(y, m, d);
        sendHandler.postDelayed(sendRunnable, TIMEOUT);
    }

    public void syncSleep(int y, int m, int d, int num) {
        type = N116_SLEEP_DATA;
        syncDay = d;
        syncMonth = m;
        syncYear = y;
        syncNum = num;
        BluetoothLeService.syncSleep(y, m, d, num);
        sendHandler.postDelayed(sendRunnable, TIMEOUT);
    }

    public void startSync(int num) {
        type = N116_START_SYNC;
        startNum = num;
        BluetoothLeService.startN116SleepSync(num);
        sendHandler.postDelayed(sendRunnable, TIMEOUT);
    }

    public void syncStep(int num) {
        type = N116_STEP;
        stepNum = num;
        BluetoothLeService.syncN116Step(num);
        sendHandler.postDelayed(sendRunnable, TIMEOUT);
    }

    /**
     * Stores no arguments, so a resend simply repeats the delete request.
     */
    public void deleteStep() {
        type = N116_DELETE_STEP;
        BluetoothLeService.deleteN116Step();
        sendHandler.postDelayed(sendRunnable, TIMEOUT);
    }

    public void syncCurrent() {
        type= N116_CURRENT;
        BluetoothLeService.syncN116CurrentStep();
        sendHandler.postDelayed(sendRunnable, TIMEOUT);
    }
}
