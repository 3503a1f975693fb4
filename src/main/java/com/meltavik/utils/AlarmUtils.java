package com.meltavik.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltavik.model.AlarmModel;
import com.meltavik.receiver.AlarmClockReceiver;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Schedules phone alarms with AlarmManager. Each alarm has its own PendingIntent, keyed by its
 * row id, that reaches AlarmClockReceiver with the extra "id".
 */
public class AlarmUtils {
    private static final String TAG = "AlarmUtils";

    public static void startAlarmClock(Context context, AlarmModel alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long time = nextAlarmTime(alarm, System.currentTimeMillis());
        PendingIntent pendingIntent = pendingIntent(context, alarm);
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        } catch (SecurityException e) {
            // Exact alarms need the user's permission on Android 12+; without it the alarm may
            // fire a little late instead of not at all.
            Log.w(TAG, "exact alarms not allowed, scheduling an inexact one");
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    public static void cancelAlarmClock(Context context, AlarmModel alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = pendingIntent(context, alarm);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    /**
     * The first time strictly after now at the alarm's HH:mm, in the default time zone: today if
     * still ahead, else a later day. With repeat days, only those days of the week count
     * (Calendar.DAY_OF_WEEK numbers); a one-shot alarm takes the next occurrence.
     */
    public static long nextAlarmTime(AlarmModel alarm, long now) {
        String[] parts = alarm.getTime().split(":");
        int hour = Integer.parseInt(parts[0].trim());
        int minute = Integer.parseInt(parts[1].trim());

        Set<Integer> days = new HashSet<>();
        String repeat = alarm.getRepeat_time();
        if (repeat != null) {
            for (String day : repeat.split(",")) {
                try {
                    int d = Integer.parseInt(day.trim());
                    if (d >= Calendar.SUNDAY && d <= Calendar.SATURDAY) days.add(d);
                } catch (NumberFormatException ignored) {
                    // an empty string ("" for one shot) or a stray separator
                }
            }
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // Day 0 is today; day 7 is the same weekday next week, reached when today is the only
        // repeat day and its time has passed.
        for (int i = 0; i <= 7; i++) {
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            if (calendar.getTimeInMillis() > now
                    && (days.isEmpty() || days.contains(calendar.get(Calendar.DAY_OF_WEEK)))) {
                break;
            }
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis();
    }

    private static PendingIntent pendingIntent(Context context, AlarmModel alarm) {
        Intent intent = new Intent(context, AlarmClockReceiver.class).putExtra("id", alarm.getId());
        return PendingIntent.getBroadcast(context, (int) alarm.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
