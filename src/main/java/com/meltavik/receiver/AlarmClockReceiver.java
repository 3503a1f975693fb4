/*
 * Handles a fired alarm intent by loading the alarm whose id comes in the "id" extra. A one-shot
 * alarm, meaning one with an empty repeat time, is saved with status "gattClose" and announced on
 * the EventBus. A repeating alarm is passed to AlarmUtils.startAlarmClock. In both cases ALARM_ON
 * is broadcast afterwards.
 */
package com.meltavik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltavik.model.AlarmModel;
import com.meltavik.utils.AlarmUtils;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

public class AlarmClockReceiver extends BroadcastReceiver {

    public static final String ALARM_ON = "com.yoho.ring.ALARM_ON";
    public static final String ALARM_SINGLE = "com.yoho.ring.ALARM_ON_SINGLE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the default for a missing extra, so such an intent logs and returns before any
        // database access.
        long alarmId = intent.getLongExtra("id", -1);
        if (alarmId == -1) {
            Log.e(getClass().getName(), "alarm is not available.");
            return;
        }
        AlarmModel alarm = DataSupport.find(AlarmModel.class, alarmId);
        // An alarm not found in the database ends handling silently, and no ALARM_ON is sent.
        if (alarm == null) return;

        String repeat = alarm.getRepeat_time();
        if (repeat == null || repeat.length() == 0) {
            alarm.setStatus("gattClose");
            alarm.update(alarm.getId());
            // The event posted is the ALARM_SINGLE string itself, so subscribers must accept a
            // String.
            EventBus.getDefault().post(ALARM_SINGLE);
        } else {
            AlarmUtils.startAlarmClock(context, alarm);
        }

        context.sendBroadcast(new Intent(ALARM_ON));
    }

}
