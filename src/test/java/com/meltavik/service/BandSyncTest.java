/*
 * Robolectric end-to-end tests that load a simulated band with battery, feature bits, firmware,
 * live steps, hourly step records and one night of sleep, then drive the real UI from launch
 * through the agreement dialog, the My tab and the device list until the service broadcasts the
 * end of a sync. connectAndSync leaves the main activity, device screen and progress dialog in
 * fields that each test then checks. The tests cover preferences written from device info, step
 * and sleep rows stored through LitePal, the steps tab and its history list, and the bar colours
 * the sleep chart draws. broadcast and rows look up sent intents and stored StateModel rows, and
 * barColours replays the chart onto a canvas.
 */
package com.meltavik.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.meltavik.R;
import com.meltavik.activity.MainActivity;
import com.meltavik.constant.Constant;
import com.meltavik.find.weather.Weather;
import com.meltavik.home.HomeFragment;
import com.meltavik.home.sleep.SleepView;
import com.meltavik.model.SleepTimeModel;
import com.meltavik.model.StateModel;
import com.meltavik.my.DeviceActivity;
import com.meltavik.stubs.AppHost;
import com.meltavik.stubs.BandStandIn;
import com.meltavik.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BandSyncTest {
    /**
     * main, device and syncDialog are set only by connectAndSync, so tests read them after calling
     * it.
     */
    private MainActivity main;
    private Activity device;
    private Dialog syncDialog;

    /**
     * Local time a number of days from today at the given hour, with smaller fields zeroed so
     * times compare exactly; at(-2, 22) is two days ago at 22:00.
     */
    private static Calendar at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Starts the app, opens My > device, taps the band and waits for the sync to end. */
    private BandStandIn connectAndSync() {
        BandStandIn band = AppHost.bondBand(BandStandIn.OTA_TELINK);
        band.setBattery(42, 1);
        // Feature bit mask, checked bit by bit against the has_* preferences in
        // connectReadsDeviceInfo.
        band.setFeatures(0x2B);
        band.setFirmware("P1.0A.00.01");
        band.setCurrentSteps(1, 6543, 210);
        // Seven records from two days ago at 22:00, spaced 60 apart; the sync test reads them back
        // one hour (3600000 ms) apart.
        band.addStepRecords(at(-2, 22), 60, 500, 1200, 800, 2000, 2600, 3100, 3500);
        Calendar night = at(-1, 23);
        // Calendar months are zero-based, so one is added. Each pair is a sleep state and its
        // minutes, so the third segment starts 60 + 90 = 150 minutes after 23:00.
        band.addSleepDay(night.get(Calendar.YEAR), night.get(Calendar.MONTH) + 1, night.get(Calendar.DAY_OF_MONTH),
                23, 0, new int[][]{{3, 60}, {5, 90}, {4, 15}, {3, 120}, {5, 60}, {4, 30}});
        // Light, deep and awake minutes, read back as 300, 150 and 45 from the stored
        // SleepTimeModel.
        band.setSleepAnalysis(new int[][]{{300, 150, 45}});
        SPUtils.put(AppHost.app(), "target_steps", 10000);
        AppHost.startService();
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AppHost.idle();
        // No privacy_policy_version is stored here, unlike PushTest.myTab, so the agreement dialog
        // shown at launch is accepted by hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        TabLayout tabs = main.findViewById(R.id.main_tabLayout);
        // Tab 3 is the My tab, which holds the device row.
        tabs.getTabAt(3).select();
        AppHost.idle();
        main.findViewById(R.id.rl_device).performClick();
        Intent open = AppHost.nextActivity();
        assertEquals(DeviceActivity.class.getName(), open.getComponent().getClassName());
        device = Robolectric.buildActivity(DeviceActivity.class, open).setup().get();
        ListView list = device.findViewById(R.id.lv_devices);
        // Tapping the bonded band starts the connect and sync; the progress dialog must appear and
        // be showing before the sync ends.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(AppHost.stepUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 1000));
        syncDialog = ShadowDialog.getLatestDialog();
        assertTrue(syncDialog.isShowing());
        assertTrue(AppHost.runUntil(() -> broadcast(Constant.ACTION_SYNC_END) != null, 10000));
        // Back to tab 0, whose views the step, history and sleep tests read.
        tabs.getTabAt(0).select();
        AppHost.idle();
        return band;
    }

    /**
     * First broadcast with the action, or null; the shadow keeps every intent sent during the
     * test, so earlier broadcasts stay visible.
     */
    private static Intent broadcast(String action) {
        for (Intent i : shadowOf(AppHost.app()).getBroadcastIntents()) if (action.equals(i.getAction())) return i;
        return null;
    }

    /**
     * stateClause is pasted into the SQL while the address is bound as a parameter; oldest first,
     * so indexes follow time order.
     */
    private static List<StateModel> rows(String stateClause) {
        return DataSupport.where("address = ? AND " + stateClause, AppHost.BAND_ADDRESS)
                .order("recvTime ASC").find(StateModel.class);
    }

    /**
     * Each preference is read with a default that cannot equal the expected value (empty string, 0
     * or the opposite boolean), so a missing key fails.
     */
    @Test
    public void connectReadsDeviceInfo() {
        connectAndSync();
        String[] keys = {"device_address", "data_address", "device_name", "firmware_version"};
        Object[] expected = {AppHost.BAND_ADDRESS, AppHost.BAND_ADDRESS, AppHost.BAND_NAME, "P1.0A.00.01"};
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], expected[i], SPUtils.get(main, keys[i], ""));
        assertEquals(2, SPUtils.get(main, "conn_state", 0));
        assertTrue(BluetoothLeService.getConnectionState());
        assertEquals(42, SPUtils.get(main, "batt_percentage", 0));
        assertEquals(1, SPUtils.get(main, "batt_status", 0));
        String[] flags = {"has_music", "has_menstrual", "has_pwd", "has_weather", "has_calendar", "has_heartrate",
                "has_bloodpressure"};
        for (int bit = 0; bit < flags.length; bit++) {
            // Bit i of 0x2B maps to flags[i]: 0x2B is 101011 in binary, so has_music,
            // has_menstrual, has_weather and has_heartrate must be true and the other three false.
            assertEquals(flags[bit], (0x2B & 1 << bit) != 0, SPUtils.get(main, flags[bit], (0x2B & 1 << bit) == 0));
        }
        assertNotNull(broadcast(Constant.ACTION_READ_FIRMWARE_VERSION));
        assertEquals(device.getString(R.string.device_state_connected, AppHost.BAND_NAME),
                ((TextView) device.findViewById(R.id.tv_state)).getText().toString());
    }

    /**
     * connectAndSync returns only after ACTION_SYNC_END, so the dialog must already be gone and
     * the band's records consumed.
     */
    @Test
    public void syncStoresStepsAndSleepWithDialog() {
        BandStandIn band = connectAndSync();
        assertFalse(syncDialog.isShowing());
        assertEquals(6543, broadcast(Constant.ACTION_SYNC_END).getIntExtra("steps", -1));
        assertNotNull(Weather.getInstance());
        // Excludes the live row holding 6543, leaving the seven hourly history records.
        List<StateModel> steps = rows("State = 1 AND steps <> 6543");
        assertEquals(7, steps.size());
        long base = at(-2, 22).getTimeInMillis();
        int[] counts = {500, 1200, 800, 2000, 2600, 3100, 3500};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(base + i * 3600000L, steps.get(i).getRecvTime());
            assertEquals(counts[i], steps.get(i).getSteps());
        }
        List<StateModel> sleep = rows("State >= 3");
        int[] states = {3, 5, 4, 3, 5, 4};
        assertEquals(states.length, sleep.size());
        // Row 2 starts after the first two segments: 23:00 plus 60 + 90 = 150 minutes gives 01:30.
        assertEquals(at(-1, 23).getTimeInMillis() + 150 * 60000L, sleep.get(2).getRecvTime());
        for (int i = 0; i < states.length; i++) assertEquals(states[i], sleep.get(i).getState());
        List<SleepTimeModel> days = DataSupport.where("id > ?", "0").find(SleepTimeModel.class);
        assertEquals(1, days.size());
        // The sleep day is stored under the date the night began, yesterday, as yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(at(-1, 0).getTime()), days.get(0).getRecv_date());
        assertEquals(300, days.get(0).getLight());
        assertEquals(150, days.get(0).getDeep());
        assertEquals(45, days.get(0).getAwake());
        // Both counts drop to zero, so the band's records are cleared once read.
        assertEquals(0, band.stepRecordCount());
        assertEquals(0, band.sleepDayCount());
    }

    @Test
    public void stepsTabShowsTodayAndGoalAndLiveSteps() {
        BandStandIn band = connectAndSync();
        TextView step = main.findViewById(R.id.tv_step);
        assertTrue(AppHost.runUntil(() -> "6543".equals(step.getText().toString()), 5000));
        assertEquals(main.getString(R.string.steps_goal, 10000),
                ((TextView) main.findViewById(R.id.tv_step_goal)).getText().toString());
        // A live step packet sent while connected; the tab must show 7000 without another sync.
        band.sendPacket(0xF8, 0x00, 2, 0x58, 0x1B, 0, 0, 0xE0, 0, 0);
        assertTrue(AppHost.runUntil(() -> "7000".equals(step.getText().toString()), 5000));
    }

    @Test
    public void historyListsPastDaysAndClosesOnBack() {
        connectAndSync();
        main.findViewById(R.id.iv_history_icon).performClick();
        LinearLayout history = main.findViewById(R.id.ll_history);
        assertTrue(AppHost.runUntil(() -> history.getChildCount() == 7, 5000));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Today and the three days before. A day shows its last record's count, not a sum: two
        // days ago holds 500 at 22:00 and 1200 at 23:00 and shows 1200, yesterday ends at 3500 at
        // 04:00, and three days ago shows 0.
        int[] totals = {6543, 3500, 1200, 0};
        for (int d = 0; d < totals.length; d++) {
            assertEquals(main.getString(R.string.step_history_item, sdf.format(at(-d, 0).getTime()), totals[d]),
                    ((TextView) history.getChildAt(d)).getText().toString());
        }
        main.findViewById(R.id.iv_back).performClick();
        assertNull(HomeFragment.getInstance().getSubView());
    }

    @Test
    public void sleepChartShowsLastNightStates() {
        connectAndSync();
        SleepView view = main.findViewById(R.id.sleep_view);
        // The night has six segments with states 3, 5, 4, 3, 5, 4 but five bars are expected, in
        // order: 3 drawn char_blue, 5 char_light, 4 char_awake.
        int[] colours = {R.color.char_blue, R.color.char_light, R.color.char_awake, R.color.char_blue, R.color.char_light};
        List<Integer> expected = new ArrayList<>();
        for (int c : colours) expected.add(main.getColor(c));
        assertTrue(AppHost.runUntil(() -> expected.equals(barColours(view)), 5000));
    }

    private static List<Integer> barColours(SleepView view) {
        // A fresh canvas per call, so the shadow's history holds only this draw's round
        // rectangles, in draw order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < shadow.getRoundRectPaintHistoryCount(); i++) {
            colours.add(shadow.getDrawnRoundRect(i).paint.getColor());
        }
        return colours;
    }
}
