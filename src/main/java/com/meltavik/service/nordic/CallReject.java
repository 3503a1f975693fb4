/*
 * Carries out call commands given as a numeric code: reject ends the ringing call, mute silences
 * the ringer, and answer accepts the call. Before Android P, the constructor obtains the telephony
 * interface by reflection for mute, and reject reaches the telephony service through
 * ServiceManager. On P and later, reject goes through TelecomManager; answer does so on O and
 * later. Both need the ANSWER_PHONE_CALLS permission there. Each successful end call is followed
 * by an off-hook broadcast.
 */
package com.meltavik.service.nordic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.meltavik.app.MyApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CallReject {

    private static final String TAG = CallReject.class.getSimpleName();

    private static final int REJECT = 0;

    private static final int MUTE = 1;

    private static final int ANSWER = 2;

    TelephonyManager telephonyManager;
    ITelephony telephonyService;

    /**
     * On P and later this returns at once, leaving telephonyManager and telephonyService null, so
     * mute() only reaches its catch block there.
     */
    public CallReject() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            return;
        }
        telephonyManager = (TelephonyManager) MyApplication.instance.getSystemService(Context.TELEPHONY_SERVICE);
        Class c = null;
        try {
            // getITelephony is looked up on the manager's runtime class and made accessible before
            // it is invoked, since it is not public API.
            c = Class.forName(telephonyManager.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Method m = null;
        try {
            m = c.getDeclaredMethod("getITelephony");
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            m.setAccessible(true);
            telephonyService = (ITelephony) m.invoke(telephonyManager);//获取生成的对象
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public void reject() {
        Log.d(TAG, "end Call");
        // On P and later the call is ended only when the permission is granted, and the broadcast
        // follows only after endCall returns; any failure is printed and nothing else happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
           try {
                TelecomManager telecomManager = (TelecomManager) MyApplication.getContext().
                        getSystemService(Context.TELECOM_SERVICE);
                if (telecomManager != null && MyApplication.getContext().  checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
                        == PackageManager.PERMISSION_GRANTED) {
                    telecomManager.endCall();
                    Intent intent = new Intent("com.gj.meltavik.ACTION_INCOMING_OFFHOOK");
                    MyApplication.getContext().sendBroadcast(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            // Below P, the telephony binder is fetched through ServiceManager.getService by
            // reflection and wrapped with the ITelephony stub.
            Method method = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class);
            IBinder binder = (IBinder) method.invoke(null, new Object[]{
                    Context.TELEPHONY_SERVICE});
            ITelephony service = ITelephony.Stub.asInterface(binder);
            service.endCall();
            Intent intent = new Intent("com.gj.meltavik.ACTION_INCOMING_OFFHOOK");
            MyApplication.getContext().sendBroadcast(intent);
        } catch (NoSuchMethodException e) {
            Log.d("CallReject", "", e);
        } catch (ClassNotFoundException e) {
            Log.d("CallReject", "", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void answer() {
        // Only O and later can answer; on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "api not support endcall");
            try {

                TelecomManager telecomManager = (TelecomManager) MyApplication.getContext().
                        getSystemService(Context.TELECOM_SERVICE);
                if (telecomManager != null && MyApplication.getContext().checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
                        == PackageManager.PERMISSION_GRANTED) {
                    telecomManager.acceptRingingCall();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }

    public void mute() {
        try {
            Log.d("Reject", "mute");
            telephonyService.silenceRinger(); //关闭电话铃声
        } catch (Exception | NoSuchMethodError e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 0, 1 and 2 map to reject, mute and answer; any other code is ignored.
     */
    public void call(int code) {
        if (code == REJECT) {
            reject();
        } else if (code == MUTE) {
            mute();
        } else if (code == ANSWER) {
            answer();
        }
    }

    public void answer4(Context context){
    }
}
