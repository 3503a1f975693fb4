/*
 * Robolectric tests for the health and find tabs of MainActivity and the running screens they
 * open. Most tests launch the activity on one tab, connect a BandStandIn through
 * BluetoothLeService, click views, and poll with runUntil because replies arrive asynchronously.
 * Each test then checks the shown text, the last band write with a given prefix, and stored
 * preferences or LitePal rows. runTotals bypasses the UI: it saves MotionModel rows and reads
 * RunningTask's day, week and month totals.
 */
package com.meltavik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.meltavik.stubs.AppHost.*;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.MapsInitializer;
import com.google.android.material.tabs.TabLayout;
import com.meltavik.activity.MainActivity;
import com.meltavik.constant.Constant;
import com.meltavik.find.weather.Weather;
import com.meltavik.home.running.RunningMapActivity;
import com.meltavik.home.running.RunningRecordActivity;
import com.meltavik.home.running.RunningTask;
import com.meltavik.model.MotionModel;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.stubs.BandStandIn;
import com.meltavik.stubs.WeatherServer;
import com.meltavik.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthFindTest {
    private final Application app = app();
    /**
     * Only findTabWeather sets this field, so the other tests leave it null.
     */
    private WeatherServer weather;

    @Before
    public void setUp() {
        startService();
        // "1.0" is the version MainActivityTest sees saved after the user agrees, so launches here
        // do not stop at the consent dialog.
        SPUtils.put(app, "privacy_policy_version", "1.0");
        // currentTimeMillis()/1000 is a long, so put stores this value as a Long counted in
        // seconds.
        SPUtils.put(app, "check_app_version_time", System.currentTimeMillis() / 1000);
    }

    @After
    public void tearDown() {
        // Only findTabWeather starts a server, so the null check keeps the other tests from
        // failing here.
        if (weather != null) weather.stop();
    }

    // heart rate and blood pressure from the band, shown and stored
    @Test
    public void healthTab() {
        // Tab 1 is the health tab, matching the health icon MainActivityTest checks at index 1.
        MainActivity main = main(1);
        main.findViewById(R.id.tv_measure_hr).performClick();
        // With no band connected, a measure click only raises the not-connected toast.
        assertEquals(app.getString(R.string.device_not_connect), ShadowToast.getTextOfLatestToast());
        BandStandIn band = connect(0x60);
        band.setHeartRate(72);
        band.setBloodPressure(118, 76);
        main.findViewById(R.id.tv_measure_hr).performClick();
        main.findViewById(R.id.tv_measure_bp).performClick();
        TextView hr = main.findViewById(R.id.tv_heart_rate);
        TextView bp = main.findViewById(R.id.tv_blood_pressure);
        assertTrue(runUntil(() -> hr.getText().toString().equals("72 bpm")
                && bp.getText().toString().equals("118/76 mmHg"), 5000));
        // lastWritten returns the last write starting with the given bytes, so these checks show
        // that both requests reached the band.
        assertNotNull(band.lastWritten(0xF7, 0x0A));
        assertNotNull(band.lastWritten(0xF7, 0x0B));
        // The readings are stored as Integers, so get needs Integer defaults to return them.
        assertEquals(72, SPUtils.get(app, "heart_rate", 0));
        assertEquals(118, SPUtils.get(app, "systolic", 0));
        assertEquals(76, SPUtils.get(app, "diastolic", 0));
    }

    // weather after location permission, shown, pushed when has_weather; the running record screen
    @Test
    public void findTabWeather() throws Exception {
        // The local server answers 21 and "Cloudy", and its base URL reaches the app through the
        // meltavik.weather.url system property.
        weather = new WeatherServer();
        weather.setWeather(21, 1, "Cloudy");
        weather.start();
        System.setProperty("meltavik.weather.url", weather.baseUrl());
        // Clearing the singleton lets the next assertion show that no Weather exists before the
        // permission result arrives.
        ReflectionHelpers.setStaticField(Weather.class, "instance", null);
        MainActivity main = main(2);
        BandStandIn band = connect(0);
        assertNull(Weather.getInstance());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Grants the permission in the shadow app, then replays the result callback with request
        // code 1001. After this, Weather.getInstance() is no longer null.
        main.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        TextView tv = main.findViewById(R.id.tv_weather);
        // A location at 39.9, 116.4 starts a fetch, and the server records the longitude it was
        // asked for.
        Weather.getInstance().onLocationChanged(fix(39.9, 116.4));
        assertTrue(runUntil(() -> tv.getText().toString().equals("21°C Cloudy"), 5000));
        assertEquals(116.4, weather.lastLng(), 1e-9);
        // has_weather is unset, so nothing starting 0xF7 0x0C has been sent to the band yet.
        assertNull(band.lastWritten(0xF7, 0x0C));
        SPUtils.put(app, "has_weather", true);
        // Unit 1 switches the display to Fahrenheit: 21 °C × 9/5 + 32 = 69.8, shown as 70. The
        // band then gets 70 followed by 1.
        SPUtils.put(app, Constant.WEATHER_UNIT, 1);
        Weather.getInstance().onLocationChanged(fix(39.9, 116.4));
        assertTrue(runUntil(() -> tv.getText().toString().equals("70°F Cloudy"), 5000));
        assertArrayEquals(new byte[]{(byte) 0xF7, 0x0C, 70, 1}, band.lastWritten(0xF7, 0x0C));

        // The record row opens RunningRecordActivity, and setup checks that it builds from the
        // started intent.
        main.findViewById(R.id.rl_record).performClick();
        Intent record = nextActivity();
        assertEquals(RunningRecordActivity.class.getName(), record.getComponent().getClassName());
        Robolectric.buildActivity(RunningRecordActivity.class, record).setup();
    }

    // run tracking from the find tab's run row, with miles and a float weight stored
    @Test
    public void runTracking() throws Exception {
        // The weight is saved as a Float, so code reading it must pass a float default.
        SPUtils.put(app, "unit", "miles");
        SPUtils.put(app, "user_weight", 70f);
        // Turns off the map SDK's network use so the map screen can be set up in the test.
        MapsInitializer.setNetworkEnable(false);
        MainActivity main = main(2);
        main.findViewById(R.id.rl_run).performClick();
        Intent run = nextActivity();
        assertEquals(RunningMapActivity.class.getName(), run.getComponent().getClassName());
        ActivityController<RunningMapActivity> c = Robolectric.buildActivity(RunningMapActivity.class, run).setup();
        RunningMapActivity map = c.get();
        ImageView play = map.findViewById(R.id.iv_play);
        TextView time = map.findViewById(R.id.tv_time);
        // The first play click starts the run and swaps the icon to pause.
        play.performClick();
        assertEquals(R.mipmap.pause, shadowOf(play.getDrawable()).getCreatedFromResId());
        map.onLocationChanged(fix(39.91, 116.4));
        // Waits up to 20 s for the timer to show one to nine seconds, which shows it ticks.
        assertTrue(runUntil(() -> time.getText().toString().matches("00:00:0[1-9]"), 20000));
        map.onLocationChanged(fix(39.90, 116.4));
        // A 0.01° step of latitude is about 1.11 km (0.01 × about 111.2 km per degree). The
        // distance still shows in km even with unit "miles".
        assertEquals("1.11\nkm", ((TextView) map.findViewById(R.id.tv_distance)).getText().toString());
        assertEquals("130.01\nkcal", ((TextView) map.findViewById(R.id.tv_kcal)).getText().toString());
        // The second click pauses the run. The location after it is not stored, so only the two
        // locations taken while running are saved.
        play.performClick();
        assertEquals(R.mipmap.play, shadowOf(play.getDrawable()).getCreatedFromResId());
        map.onLocationChanged(fix(39.89, 116.4));
        // The condition id > 0 matches every row, and ordering by id makes index 1 the second
        // saved location.
        List<MotionModel> rows = DataSupport.where("id > ?", "0").order("id ASC").find(MotionModel.class);
        assertEquals(2, rows.size());
        assertEquals(39.90, rows.get(1).getLat(), 1e-9);
        assertTrue(rows.get(1).getTime() > rows.get(0).getTime());
        // Restarts the run and then destroys the activity while the timer is running.
        idle();
        play.performClick();
        c.destroy(); // leaving the screen mid-run stops its timer
        String shown = time.getText().toString();
        // Over two seconds of real time, then idling; unchanged text shows the timer no longer
        // updates the view.
        Thread.sleep(2100);
        idle();
        assertEquals(shown, time.getText().toString());
    }

    // day/week/month totals; a gap over 5 minutes splits a run
    @Test
    public void runTotals() {
        // After clear(), d0 is local midnight of Wednesday 13 March 2024. h1 is 01:00 that day,
        // and next is 02:00 on the 14th.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2024, Calendar.MARCH, 13);
        long d0 = day.getTimeInMillis(), h1 = d0 + 3600_000L, next = d0 + 86400_000L + 7200_000L;
        // A 0.001° step of latitude is about 111.2 m. The 301 s gap before 0.002 is over 5
        // minutes, so the day has two segments: 222.4 m over 300 + 119 = 419 s.
        row(h1, 0);
        row(h1 + 300_000L, 0.001);
        row(h1 + 601_000L, 0.002);
        row(h1 + 720_000L, 0.003);
        // The 14th adds one segment of 111.2 m over 60 s, which appears only in the week and month
        // totals.
        row(next, 0);
        row(next + 60_000L, 0.001);
        List<?> r = totals(d0, RunningTask.TASK_DAY);
        assertEquals(222.4f, (float) r.get(0), 0.1f);
        assertEquals(419, r.get(1));
        // Day slots are hours, so index 1 holds the 01:00 hour.
        assertEquals(222, ((int[]) r.get(2))[1]);
        // Any time within the same day selects that day.
        assertEquals(222, ((int[]) totals(d0 + 12 * 3600_000L, RunningTask.TASK_DAY).get(2))[1]);
        r = totals(d0, RunningTask.TASK_WEEK);
        assertEquals(333.6f, (float) r.get(0), 0.1f);
        assertEquals(479, r.get(1));
        // Week slots start on Monday, so Wednesday the 13th is slot 2 and Thursday is slot 3.
        assertArrayEquals(new int[]{0, 0, 222, 111, 0, 0, 0}, (int[]) r.get(2));
        r = totals(d0, RunningTask.TASK_MONTH);
        assertEquals(479, r.get(1));
        // Month slots are zero-based days, so the 14th is slot 13.
        assertEquals(111, ((int[]) r.get(2))[13]);
    }

    /**
     * Launches through the package launch intent and selects the tab (2 is find), then idles so
     * fragment work runs before the test reads views.
     */
    private MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabLayout)).getTabAt(tab).select();
        idle();
        return main;
    }

    private BandStandIn connect(int features) {
        BandStandIn band = bondBand(BandStandIn.OTA_NONE);
        band.setFeatures(features);
        BluetoothLeService.connect(BAND_ADDRESS);
        assertTrue(runUntil(() -> BluetoothLeService.sConnectionState == 2 && shadowOf(app).getBroadcastIntents()
                .stream().anyMatch(i -> Constant.ACTION_SYNC_END.equals(i.getAction())), 10000));
        return band;
    }

    /**
     * Only the provider and coordinates are set on the location.
     */
    private static AMapLocation fix(double lat, double lng) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        return fix;
    }

    /**
     * Longitude is fixed at 116.4, so only latitude changes the distance between rows.
     */
    private static void row(long time, double lat) {
        MotionModel m = new MotionModel();
        m.setTime(time);
        m.setLat(lat);
        m.setLng(116.4);
        m.save();
    }

    /**
     * RunningTask hands its result list to the callback, and the test polls up to 5 s for it.
     * Index 0 is read as metres, 1 as seconds and 2 as the per-slot array.
     */
    private static List<?> totals(long time, int type) {
        List<List<?>> out = new ArrayList<>();
        new RunningTask().execute(time, type, out::add);
        assertTrue(runUntil(() -> !out.isEmpty(), 5000));
        return out.get(0);
    }
}
