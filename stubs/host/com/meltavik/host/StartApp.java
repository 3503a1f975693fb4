// The start program: Robolectric plays the phone. It starts the app from its launcher intent with
// the stand-ins (a bonded band, local cloud storage, weather and store servers), walks through the
// screens a user opens, saves a PNG of each under target/screens/ and prints what each shows.
package com.meltavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.meltavik.R;
import com.meltavik.activity.MainActivity;
import com.meltavik.find.weather.Weather;
import com.meltavik.stubs.AppHost;
import com.meltavik.stubs.BandStandIn;
import com.meltavik.stubs.OssServer;
import com.meltavik.stubs.StorePageServer;
import com.meltavik.stubs.WeatherServer;
import com.amap.api.location.AMapLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-mdpi")
public class StartApp {
    private final File out = new File("target/screens");
    private int shot = 0;

    @Test
    public void run() throws Exception {
        out.mkdirs();
        WeatherServer weather = new WeatherServer();
        weather.setWeather(21, 1, "Cloudy");
        weather.start();
        System.setProperty("meltavik.weather.url", weather.baseUrl());
        StorePageServer store = new StorePageServer("1.0.0");
        store.start();
        System.setProperty("meltavik.store.url", store.url());
        File oss = Files.createTempDirectory("oss").toFile();
        new File(oss, "mcube-ota").mkdirs();
        Files.write(new File(oss, "mcube-ota/P1_0B_00_01.bin").toPath(), new byte[1000]);
        OssServer ossServer = new OssServer(oss);
        ossServer.start();
        System.setProperty("meltavik.oss.endpoint", ossServer.endpoint());

        BandStandIn band = AppHost.bondBand(BandStandIn.OTA_TELINK);
        band.setBattery(80, 3);
        band.setFeatures(0x7F);
        band.setFirmware("P1.0A.00.01");
        band.setCurrentSteps(1, 6543, 210);
        Calendar base = Calendar.getInstance();
        base.add(Calendar.DAY_OF_MONTH, -1);
        base.set(Calendar.HOUR_OF_DAY, 8);
        base.set(Calendar.MINUTE, 0);
        band.addStepRecords(base, 60, 500, 1200, 800, 2000);
        Calendar night = Calendar.getInstance();
        night.add(Calendar.DAY_OF_MONTH, -1);
        band.addSleepDay(night.get(Calendar.YEAR), night.get(Calendar.MONTH) + 1, night.get(Calendar.DAY_OF_MONTH),
                23, 0, new int[][]{{3, 60}, {5, 90}, {4, 15}, {3, 120}, {5, 60}, {4, 30}});
        band.setSleepAnalysis(new int[][]{{180, 150, 45}});
        band.setHeartRate(72);
        band.setBloodPressure(118, 76);
        AppHost.startService();

        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        System.out.println("launcher intent: " + launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        AppHost.idle();
        show("main window with the privacy consent", main, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree).performClick();
        TabLayout tabs = main.findViewById(R.id.main_tabLayout);
        show("steps tab", main, null);

        tabs.getTabAt(3).select();
        AppHost.idle();
        show("my tab", main, null);
        main.findViewById(R.id.rl_device).performClick();
        Activity device = open(AppHost.nextActivity());
        show("device screen", device, null);
        ListView list = device.findViewById(R.id.lv_devices);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.stepUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 1000);
        show("connected, sync running", main, ShadowDialog.getLatestDialog());
        AppHost.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        show("device screen after the sync", device, null);
        device.finish();

        tabs.getTabAt(0).select();
        AppHost.idle();
        show("steps tab after the sync", main, null);
        main.findViewById(R.id.iv_history_icon).performClick();
        AppHost.runUntil(() -> false, 1000);
        show("step history", main, null);
        main.onBackPressed();
        AppHost.idle();

        tabs.getTabAt(1).select();
        AppHost.idle();
        main.findViewById(R.id.tv_measure_hr).performClick();
        main.findViewById(R.id.tv_measure_bp).performClick();
        AppHost.runUntil(() -> false, 500);
        show("health tab after measuring", main, null);

        tabs.getTabAt(2).select();
        AppHost.idle();
        Weather.InitWeather(AppHost.app());
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        Weather.getInstance().onLocationChanged(fix);
        AppHost.runUntil(() -> ((TextView) main.findViewById(R.id.tv_weather)).getText().toString().contains("°"), 5000);
        show("find tab with the weather", main, null);

        tabs.getTabAt(3).select();
        AppHost.idle();
        for (int row : new int[]{R.id.rl_info, R.id.rl_alarm, R.id.rl_app_notify, R.id.rl_menstrual, R.id.rl_password,
                R.id.rl_privacy_policy}) {
            main.findViewById(row).performClick();
            Activity screen = open(AppHost.nextActivity());
            show(screen.getClass().getSimpleName(), screen, null);
            screen.finish();
        }
        main.findViewById(R.id.rl_ota).performClick();
        AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000);
        show("firmware update check", main, ShadowDialog.getLatestDialog());

        ossServer.stop();
        weather.stop();
        store.stop();
        System.out.println("screens saved in " + out.getAbsolutePath());
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(c, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    private void show(String title, Activity activity, Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        String name = String.format("%02d-%s.png", ++shot, title.replaceAll("[^A-Za-z]+", "_"));
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        List<String> texts = new ArrayList<>();
        texts(root, texts, true);
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.save();
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            canvas.drawColor(0x66000000);
            d.draw(canvas);
            canvas.restore();
            texts.add("| dialog:");
            texts(d, texts, false);
        }
        try (FileOutputStream fos = new FileOutputStream(new File(out, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("== " + name + " (" + title + "): " + String.join(" | ", texts));
    }

    private static void texts(View v, List<String> texts, boolean onScreen) {
        if (!v.isShown() || onScreen && !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), texts, onScreen);
        }
    }
}
