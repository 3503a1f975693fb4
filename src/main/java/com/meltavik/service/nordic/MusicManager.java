/*
 * Links phone media playback and a connected device in both directions. parseNotification scans
 * active notifications and takes the first one posted by a package that isMusicPkg accepts. It
 * pulls the displayed text from the expanded RemoteViews by reflection, or from the notification
 * extras, and pushes it through BluetoothLeService as a music message while keeping it for
 * getSong. controlMusic turns command bytes 1 to 3 into down/up media key pairs dispatched through
 * AudioManager. isNotificationEnabled checks the notification app op by reflection.
 */
package com.meltavik.service.nordic;

import android.app.AppOpsManager;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.meltavik.app.MyApplication;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.service.PushMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MusicManager {

    private static final String TAG = "MusicManager";

    /**
     * Command bytes accepted by controlMusic; its switch uses the same literal values.
     */
    public static byte PLAY_OR_PAUSE = 0x01;

    public static byte PLAY_PREV = 0x02;

    public static byte PLAY_NEXT = 0x03;

    /**
     * music_pkg only chooses a log line in onKeyCode; sendKey does not use the package.
     */
    private static String music_pkg = null;
    private static String playSong = null;

    public static void parseNotification(StatusBarNotification[] statusBarNotifications){
        Log.d(TAG, "parseNotification");
        // Cleared first, so a scan with no music notification pushes nothing and getSong returns
        // null.
        playSong = null;
        for (StatusBarNotification statusBarNotification : statusBarNotifications) {
            Log.d(TAG, statusBarNotification.getPackageName());
            if (!isMusicPkg(statusBarNotification.getPackageName())) continue;
            try {
                Notification notification = statusBarNotification.getNotification();
                RemoteViews bigContentView = notification.bigContentView;
                // The expanded view is preferred; the title and text extras are the fallback.
                if (bigContentView != null) {
                    playSong =  parseRemoteView(bigContentView);
                } else {
                    Bundle bundle = notification.extras;
                    playSong =  parseExtras(bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stops after the first music notification even if parsing it threw, in which case
            // playSong stays null.
            break;
        }

        if (playSong != null) {
            Log.d(TAG, "push  music");
            BluetoothLeService.notifyPushMsg(PushMessage.TYPE_MUSIC,  playSong);
        }
    }

    /**
     * Any byte other than 1, 2 or 3 is ignored.
     */
    public static void controlMusic(byte b){
        Log.d(TAG, "controlMusic");
        switch (b) {
            case 0x01:
                playOrPause(music_pkg);
                break;
            case 0x02:
                playPrev(music_pkg);
                break;
            case 0x03:
                playNext(music_pkg);
                break;
        }
    }

    public static String getSong() {
        return playSong;
    }

    private static void playOrPause(String pkg) {
         Log.d(TAG, "playOrPause()");

        final AudioManager audioManager = (AudioManager) MyApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Picks pause or play from whether audio is currently active, instead of sending a toggle
        // key.
        if (audioManager.isMusicActive()) {
            onKeyCode(KeyEvent.KEYCODE_MEDIA_PAUSE, pkg);
        } else {
            onKeyCode(KeyEvent.KEYCODE_MEDIA_PLAY, pkg);
        }
    }

    private static void playPrev(String pkg) {
        Log.d(TAG, "playPrev()");
        onKeyCode(KeyEvent.KEYCODE_MEDIA_PREVIOUS, pkg);
    }

    private static void playNext(String pkg) {
        Log.d(TAG, "playNext()");
        onKeyCode(KeyEvent.KEYCODE_MEDIA_NEXT, pkg);
    }

    private static void onKeyCode(final int keyCode, String pkg)
    {
        // Down and up share one timestamp, so the pair reads as a single press.
        final long eventtime = SystemClock.uptimeMillis();
        if (pkg != null) {
            Log.d(TAG, "music send to: " + pkg);
        } else {
            Log.d(TAG, "music send to default system");
        }
        sendKey(KeyEvent.ACTION_DOWN, keyCode, MyApplication.getContext(), eventtime, pkg);

        sendKey(KeyEvent.ACTION_UP, keyCode, MyApplication.getContext(), eventtime, pkg);
    }

    private static void sendKey(int action, int keyCode, Context context, long time, String pkg) {
        // Repeat count 0; any dispatch failure is printed and dropped.
        final KeyEvent event = new KeyEvent(time, time, action, keyCode, 0);
        AudioManager mAm = (AudioManager) MyApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (mAm  != null) {
            try{
                mAm.dispatchMediaKeyEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Accepts a fixed list of package names plus any name containing the lowercase substring
     * music, such as com.example.music.
     */
    private static boolean isMusicPkg(String pkg) {
        if (pkg.equals("fm.xiami.main")) return true;
        if (pkg.equals("com.netease.cloudmusic")) return true;
        if (pkg.equals("com.kugou.android")) return true;
        if (pkg.equals("com.tencent.qqmusic")) return true;
        if (pkg.equals("cn.kuwo.player")) return true;
        if (pkg.equals("com.tencent.ibg.joox")) return true;
        if (pkg.equals("com.aspiro.tidal")) return true;
        if (pkg.equals("com.djit.apps.stream")) return true;

        if (pkg.contains("music")) return true;
        return false;
    }

    public static boolean isNotificationEnabled(Context context) {
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            // The op value and checkOpNoThrow are reached by reflection. The result is true only
            // for MODE_ALLOWED, and any reflection failure returns false.
            Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

            // The field is static, so the object passed to get is ignored.
            int value = (int)opPostNotificationValue.get(Integer.class);
            return ((int)checkOpNoThrowMethod.invoke(mAppOps,value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Names of the AppOpsManager members looked up by reflection in isNotificationEnabled.
     */
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";

    /**
     * Reads the private action list of the RemoteViews and joins the values of setText actions. A
     * text already contained in the result, or containing it, is skipped, so Song, Artist, Song
     * gives Song Artist. Any exception ends the scan and returns what was gathered so far.
     */
    private static String parseRemoteView(RemoteViews remoteViews){
        Log.d(TAG, "parseRemoteView");
        String song = null;
        try {
            Class secretClass = remoteViews.getClass();
            Field[] outerFields = secretClass.getDeclaredFields();
            for (int i = 0; i < outerFields.length; i++) {
                Field outerField=outerFields[i];
                if (!outerField.getName().equals("mActions")) continue;

                outerField.setAccessible(true);
                ArrayList<Object> actions = (ArrayList<Object>) outerField
                        .get(remoteViews);
                for (Object action : actions) {
                    Field[] actionsFields = action.getClass().getDeclaredFields();

                    Object value = null;
                    Integer methodName = null;
                    for (Field field : actionsFields) {
                        String name = field.getName();
                        if (name.equals("methodName")) {
                            field.setAccessible(true);
                            String tmp=(String)  field.get(action);
                            if (tmp.equals("setText")){
                                methodName = 1;
                            }
                        }else if (name.equals("value")) {
                            field.setAccessible(true);
                            value = field.get(action);
                        }
                    }
                    // An action counts only when its method name was setText and it carried a
                    // value.
                    if ( methodName != null && value != null) {
                        String v = value.toString();
                        if (song == null) {
                            song = value.toString();
                        } else if (!v.contains(song) && !song.contains(v)) {
                            song = song + " " + v;
                        }

                    }
                }
                // Only the mActions field is examined; the field loop stops after it.
                break;
            }
        } catch (Exception e) {

        }
        Log.d(TAG, song);
        return song;
    }

    private static String  parseExtras(Bundle bundle){
        Log.d(TAG, "parseExtras");
        String title = bundle.getString("android.title");
        String msg = bundle.getString("android.text");

        // Returns null when both are missing. Otherwise the text is joined to the title with a
        // space only when the title part is longer than one character, so title A and text B give
        // AB.
        if (title == null && msg == null) {
            return null;
        }
        String summary = "";
        if (title != null) {
            summary = summary + title;
        }
        if (msg != null) {
            if (summary.length() > 1) {
                summary = summary + " " + msg;
            } else {
                summary = summary + msg;
            }
        }
        Log.d(TAG, summary);
        return summary;
    }
}
