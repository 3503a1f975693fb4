/*
 * Robolectric tests for the settings reached from the "my" tab. Each test connects a BandStandIn
 * through PushTest's helpers, opens screens, and clicks or types. It then checks the stored
 * preferences and the last band write starting with 0xF7 and a command byte. The alarm test also
 * drives the shadow AlarmManager: it fires scheduled alarms and checks rows, switches and what
 * remains scheduled. The last test calls AlarmUtils.nextAlarmTime directly against a fixed clock.
 */
package com.meltavik;

import static com.meltavik.service.PushTest.connect;
import static com.meltavik.service.PushTest.myTab;
import static com.meltavik.service.PushTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Checkable;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.meltavik.activity.MainActivity;
import com.meltavik.model.AlarmModel;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.stubs.AppHost;
import com.meltavik.stubs.BandStandIn;
import com.meltavik.utils.AlarmUtils;
import com.meltavik.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = AppHost.app();

    /**
     * Narrows each int to a byte, so values such as 0xF7 or 170 become the same negative bytes the
     * band received.
     */
    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /**
     * Idling after setText lets text watchers and posted work run. The password screen sends as
     * soon as the text is set, with no save click.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        AppHost.idle();
    }

    // a stored 45 is shown as 60
    @Test
    public void longSitAndLiftToViewReachTheBand() {
        BandStandIn band = connect(0);
        SPUtils.put(app, "long_sit_time", 45);
        MainActivity main = myTab();
        // Opening the tab rewrites the stored 45 to 60.
        assertEquals(60, SPUtils.get(app, "long_sit_time", 0));
        View sit = main.findViewById(R.id.sc_sendary);
        sit.performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker numbers = picker.findViewById(R.id.numberPicker);
        // Picker value 0 stands for 60 and value 1 for 90, as the saved minutes show.
        assertEquals(0, numbers.getValue());
        numbers.setValue(1);
        picker.findViewById(R.id.tv_positive).performClick();
        AppHost.idle();
        assertEquals(true, SPUtils.get(app, "long_sit", false));
        assertEquals(90, SPUtils.get(app, "long_sit_time", 0));
        // The band gets the on flag 1, then the 90 minutes.
        assertArrayEquals(bytes(0xF7, 2, 1, 90), band.lastWritten(0xF7, 2));
        // Clicking the checked switch turns it off without a dialog and sends 0 with the kept 90.
        sit.performClick();
        AppHost.idle();
        assertArrayEquals(bytes(0xF7, 2, 0, 90), band.lastWritten(0xF7, 2));
        // Clicking again reopens the picker, and cancelling leaves both the switch and the
        // preference off.
        sit.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_negative).performClick();
        AppHost.idle();
        assertFalse(((Checkable) sit).isChecked());
        assertEquals(false, SPUtils.get(app, "long_sit", true));

        // Lift-to-view is stored as the Integer 1, not a Boolean, so reading it needs an int
        // default.
        main.findViewById(R.id.sc_lift).performClick();
        AppHost.idle();
        assertEquals(1, SPUtils.get(app, "display_lift_to_view", 0));
        assertArrayEquals(bytes(0xF7, 3, 1), band.lastWritten(0xF7, 3));
    }

    @Test
    public void resetIsConfirmedAndRefusedWhenNotConnected() {
        BandStandIn band = connect(0x04);
        View reset = myTab().findViewById(R.id.rl_reset);
        assertEquals(View.VISIBLE, reset.getVisibility());
        reset.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is sent while the confirm dialog is up; only the positive button sends command
        // 4.
        AppHost.idle();
        assertNull(band.lastWritten(0xF7, 4));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertArrayEquals(bytes(0xF7, 4), band.lastWritten(0xF7, 4));
        // After disconnecting, a reset click only shows the toast. The latest alert dialog is
        // still the first one, so no new confirm opened.
        BluetoothLeService.disconnect();
        reset.performClick();
        AppHost.idle();
        assertEquals(app.getString(R.string.device_not_connect), ShadowToast.getTextOfLatestToast());
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void profileAndUnitsReachTheBand() throws Exception {
        BandStandIn band = connect(0);
        Activity profile = open(myTab(), R.id.rl_info);
        Activity units = open(profile, R.id.rl_unit);
        // Picks miles, pounds and the third unit row, which stores weather_unit 1.
        for (int id : new int[]{R.id.rl_unit_ml, R.id.rl_unit_pb, R.id.rl_unit_f}) {
            units.findViewById(id).performClick();
            AppHost.idle();
        }
        assertEquals("miles", SPUtils.get(app, "unit", ""));
        assertEquals("pounds", SPUtils.get(app, "unit_weight", ""));
        assertEquals(1, SPUtils.get(app, "weather_unit", 0));
        // Before the profile is edited, the band write carries 170 and 60 followed by 0.
        assertArrayEquals(bytes(0xF7, 5, 170, 60, 0), band.lastWritten(0xF7, 5));
        type(profile, R.id.et_height, "180");
        // 75.6 is stored as a Float but sent rounded to 76.
        type(profile, R.id.et_weight, "75.6");
        profile.findViewById(R.id.tv_save).performClick();
        AppHost.idle();
        assertEquals(180, SPUtils.get(app, "user_height", 0));
        // A float default makes get use getFloat and return a Float, which equals the boxed 75.6f.
        assertEquals(75.6f, SPUtils.get(app, "user_weight", 0f));
        assertArrayEquals(bytes(0xF7, 5, 180, 76, 0), band.lastWritten(0xF7, 5));
    }

    @Test
    public void menstrualCycleReachesTheBand() throws Exception {
        BandStandIn band = connect(0x02);
        MainActivity main = myTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_menstrual).getVisibility());
        Activity screen = open(main, R.id.rl_menstrual);
        type(screen, R.id.et_days, "6");
        type(screen, R.id.et_duration, "30");
        ((DatePicker) screen.findViewById(R.id.dp_start)).updateDate(2024, Calendar.JANUARY, 15);
        screen.findViewById(R.id.tv_save).performClick();
        AppHost.idle();
        assertEquals(6, SPUtils.get(app, "menstrual_days", 0));
        assertEquals(30, SPUtils.get(app, "menstrual_duration", 0));
        assertEquals("2024-01-15", SPUtils.get(app, "menstrual_set", ""));
        // Days 6 and cycle 30 are followed by the start date as 24 (2024 − 2000), month 1 and day
        // 15.
        assertArrayEquals(bytes(0xF7, 6, 6, 30, 24, 1, 15), band.lastWritten(0xF7, 6));
    }

    @Test
    public void bandPasswordIsSetThenVerified() throws Exception {
        BandStandIn band = connect(0x04);
        Activity screen = open(myTab(), R.id.rl_password);
        type(screen, R.id.et_password, "1234");
        assertArrayEquals(bytes(0xF7, 7, 0, 1, 2, 3, 4), band.lastWritten(0xF7, 7));
        assertEquals("1234", band.password());
        assertEquals("1234", SPUtils.get(app, "band_password", ""));
        assertEquals(true, SPUtils.get(app, "has_init_pwd", false));
        type(screen, R.id.et_password, "9999");
        assertArrayEquals(bytes(0xF7, 7, 4, 9, 9, 9, 9), band.lastWritten(0xF7, 7));
        assertEquals(app.getString(R.string.pwd_verify_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", SPUtils.get(app, "band_password", ""));
    }

    // one-shot switched off, repeating rescheduled, toggle cancels
    @Test
    public void alarmsAreScheduledFiredAndToggled() throws Exception {
        BandStandIn band = connect(0);
        Activity screen = open(myTab(), R.id.rl_alarm);
        // The shadow records what AlarmUtils schedules and can fire it directly.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ListView list = screen.findViewById(R.id.lv_alarm);

        // 07:30 with no day boxes ticked is stored with an empty repeat string, a one-shot alarm.
        addAlarm(screen, false);
        AlarmModel once = DataSupport.where("id > ?", "0").find(AlarmModel.class).get(0);
        assertEquals("07:30", once.getTime());
        assertEquals("", once.getRepeat_time());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // A one-shot alarm is due within 24 hours, whatever time the test runs.
        assertTrue(next.triggerAtTime - System.currentTimeMillis() <= 24 * 3600 * 1000L);
        // Firing the one-shot alarm stores it off, unchecks its row switch, sends 0xF7 8 and
        // leaves nothing scheduled.
        alarms.fireAlarm(next);
        AppHost.idle();
        assertEquals(AlarmModel.STATUS_OFF, DataSupport.find(AlarmModel.class, once.getId()).getStatus());
        assertFalse(((Checkable) list.getAdapter().getView(0, null, list).findViewById(R.id.sc_alarm)).isChecked());
        assertArrayEquals(bytes(0xF7, 8), band.lastWritten(0xF7, 8));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // All seven boxes store "1,2,3,4,5,6,7", which nextAlarmTime reads as Calendar.DAY_OF_WEEK
        // values from Sunday to Saturday.
        addAlarm(screen, true);
        List<AlarmModel> rows = DataSupport.where("id > ?", "0").order("id ASC").find(AlarmModel.class);
        assertEquals("1,2,3,4,5,6,7", rows.get(1).getRepeat_time());
        // The repeating alarm stays on after firing, and exactly one alarm is scheduled again.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppHost.idle();
        assertEquals(AlarmModel.STATUS_ON, DataSupport.find(AlarmModel.class, rows.get(1).getId()).getStatus());
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Clicking the second row's switch cancels its schedule and stores it off.
        list.getAdapter().getView(1, null, list).findViewById(R.id.sc_alarm).performClick();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(AlarmModel.STATUS_OFF, DataSupport.find(AlarmModel.class, rows.get(1).getId()).getStatus());
    }

    /**
     * Sets 07:30 in the dialog's time picker and, for everyDay, ticks all seven day boxes before
     * confirming.
     */
    private static void addAlarm(Activity screen, boolean everyDay) {
        screen.findViewById(R.id.tv_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = dialog.findViewById(R.id.tp_alarm);
        time.setHour(7);
        time.setMinute(30);
        int[] days = {R.id.cb_day_1, R.id.cb_day_2, R.id.cb_day_3, R.id.cb_day_4, R.id.cb_day_5, R.id.cb_day_6, R.id.cb_day_7};
        for (int id : days) if (everyDay) dialog.findViewById(id).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    // the next alarm time (Wednesday 2024-01-10 23:30 is now)
    @Test
    public void nextAlarmTimeCrossesMidnightAndFollowsRepeatDays() {
        // 00:15 has already passed tonight, so the alarm moves to the 11th.
        assertEquals(jan(11, 0, 15), next("00:15", ""));
        assertEquals(jan(10, 23, 45), next("23:45", ""));
        // 23:30 equals now, and only a strictly later time counts, so it moves a day.
        assertEquals(jan(11, 23, 30), next("23:30", ""));
        // Day 2 is Monday, so the next one is the 15th.
        assertEquals(jan(15, 8, 0), next("08:00", "2"));
        // Day 4 is Wednesday, today, whose 07:00 has passed, so the loop reaches i = 7, the 17th.
        assertEquals(jan(17, 7, 0), next("07:00", "4"));
        // Friday (6) comes before Monday (2), so the 12th wins; the order in the string does not
        // matter.
        assertEquals(jan(12, 7, 0), next("07:00", "6,2"));
    }

    /**
     * clear() zeroes seconds and milliseconds, so values compare equal to nextAlarmTime's results.
     */
    private static long jan(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JANUARY, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Every call uses Wednesday 10 January 2024 23:30 as now.
     */
    private static long next(String time, String repeat) {
        AlarmModel alarm = new AlarmModel();
        alarm.setTime(time);
        alarm.setRepeat_time(repeat);
        return AlarmUtils.nextAlarmTime(alarm, jan(10, 23, 30));
    }
}
