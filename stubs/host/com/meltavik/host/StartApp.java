// The start program: Robolectric plays the phone. It starts the app from its launcher intent with
// the stand-ins (a bonded band, local cloud storage, weather and store servers), walks through the
// screens a user opens, saves a PNG of each under target/screens/ and prints what each shows and
// what the band stand-in, the settings and the servers got ("== " lines).
package com.meltavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.MapsInitializer;
import com.google.android.material.tabs.TabLayout;
import com.meltavik.R;
import com.meltavik.activity.MainActivity;
import com.meltavik.constant.Constant;
import com.meltavik.find.weather.Weather;
import com.meltavik.home.running.RunningMapActivity;
import com.meltavik.home.running.RunningTask;
import com.meltavik.model.AlarmModel;
import com.meltavik.model.MotionModel;
import com.meltavik.receiver.AlarmClockReceiver;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.service.NotificationService;
import com.meltavik.service.dialog.SuotaManager;
import com.meltavik.stubs.AppHost;
import com.meltavik.stubs.BandStandIn;
import com.meltavik.stubs.OssServer;
import com.meltavik.stubs.StorePageServer;
import com.meltavik.stubs.WeatherServer;
import com.meltavik.update.Aliyun;
import com.meltavik.update.TelinkOta;
import com.meltavik.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Runs as a single Robolectric test. Before any screen opens, it routes every connection through a
 * ProxySelector that records non-loopback hosts, starts local weather, store and object-storage
 * servers whose addresses go to the app through system properties, and seeds the bonded band with
 * steps, sleep and health values. The area methods then run in a fixed order, because each relies
 * on state left by earlier ones: the tabs field, the connected band and the open notification
 * screen. The finally block stops the servers and restores the previous ProxySelector.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-mdpi")
public class StartApp {
    private final File out = new File("target/screens");
    private final Application app = AppHost.app();
    private final List<String> offLoopback = Collections.synchronizedList(new ArrayList<>());
    private final byte[] image = new byte[1000];
    private int shot = 0;
    private BandStandIn band;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private TabLayout tabs;
    private NotificationService listener;

    @Test
    public void run() throws Exception {
        out.mkdirs();
        for (File old : out.listFiles()) old.delete(); // only this run's screens
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // every HTTP/socket connection asks here first
            @Override
            public List<Proxy> select(URI uri) {
                if (!"127.0.0.1".equals(uri.getHost())) offLoopback.add(uri.toString());
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        WeatherServer weather = new WeatherServer();
        weather.setWeather(21, 1, "Cloudy");
        weather.start();
        System.setProperty("meltavik.weather.url", weather.baseUrl());
        StorePageServer store = new StorePageServer("1.0.0");
        store.start();
        System.setProperty("meltavik.store.url", store.url());
        File oss = Files.createTempDirectory("oss").toFile();
        File bucket = new File(oss, Aliyun.BUCKET_OTA);
        bucket.mkdirs();
        new Random(7).nextBytes(image);
        Files.write(new File(bucket, "P1_0B_00_01.bin").toPath(), image);
        OssServer ossServer = new OssServer(oss);
        ossServer.start();
        System.setProperty("meltavik.oss.endpoint", ossServer.endpoint());
        try {
            band = AppHost.bondBand(BandStandIn.OTA_TELINK);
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

            mainWindowAndConnect();
            healthAndFind();
            pushes();
            settings();
            runs();
            updates(bucket, store);
            say("network", "connections to other hosts than 127.0.0.1: " + offLoopback);
        } finally {
            ossServer.stop();
            weather.stop();
            store.stop();
            ProxySelector.setDefault(system);
        }
        System.out.println("screens saved in " + out.getAbsolutePath());
    }

    /******************************** areas ********************************/

    /** launcher, consent, connect from My > Device, sync, steps and history. */
    private void mainWindowAndConnect() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher intent: " + launch.getComponent().getClassName());
        mainController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = mainController.get();
        AppHost.idle();
        show("main window with the privacy consent", main, ShadowDialog.getLatestDialog());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree));
        tabs = main.findViewById(R.id.main_tabLayout);
        show("steps tab", main, null);

        tab(3);
        show("my tab", main, null);
        Activity device = openRow(main, R.id.rl_device);
        show("device screen", device, null);
        ListView list = device.findViewById(R.id.lv_devices);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.stepUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 1000);
        show("connected, sync running", main, ShadowDialog.getLatestDialog());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        show("device screen after the sync", device, null);
        device.finish();

        tab(0);
        show("steps tab after the sync", main, null);
        click(main.findViewById(R.id.iv_history_icon));
        AppHost.runUntil(() -> false, 1000);
        show("step history", main, null);
        main.onBackPressed();
        AppHost.idle();
    }

    /** heart rate and blood pressure measured by the band; the find tab's weather. */
    private void healthAndFind() throws Exception {
        tab(1);
        click(main.findViewById(R.id.tv_measure_hr));
        click(main.findViewById(R.id.tv_measure_bp));
        waitFor(() -> (int) sp("heart_rate", 0) > 0 && (int) sp("diastolic", 0) > 0, 5000);
        show("health tab after measuring", main, null);
        say("health", "SP heart_rate=" + sp("heart_rate", 0) + " systolic=" + sp("systolic", 0)
                + " diastolic=" + sp("diastolic", 0));

        tab(2);
        Weather.InitWeather(app);
        Weather.getInstance().onLocationChanged(fix(39.9, 116.4));
        waitFor(() -> ((TextView) main.findViewById(R.id.tv_weather)).getText().toString().contains("°"), 5000);
        show("find tab with the weather", main, null);
        say("find", "band got weather " + hex(band.lastWritten(0xF7, 0x0C)));
    }

    /** switches, a WeChat post, a call, an SMS, music; the band's commands. */
    private void pushes() throws Exception {
        tab(3);
        Activity notify = openRow(main, R.id.rl_app_notify);
        int[] ids = {R.id.sc_call, R.id.sc_message, R.id.sc_wechat, R.id.sc_qq, R.id.sc_fb, R.id.sc_twitter,
                R.id.sc_whatsapp, R.id.sc_line, R.id.sc_instagram, R.id.sc_mail};
        for (int id : ids) click(notify.findViewById(id));
        show("app notifications switched on", notify, null);
        StringBuilder keys = new StringBuilder();
        for (String key : new String[]{Constant.CALL_NOTIFICATION, Constant.MESSAGE_NOTIFICATION,
                Constant.WECHAT_NOTIFICATION, Constant.QQ_NOTIFICATION, Constant.FACEBOOK_NOTIFICATION,
                Constant.TWITTER_NOTIFICATION, Constant.WHATSAPP_NOTIFICATION, Constant.LINE_NOTIFICATION,
                Constant.INSTAGRAM_NOTIFICATION, Constant.MAIL_NOTIFICATION}) keys.append(key).append('=').append(sp(key, false)).append(' ');
        say("pushes", "SP " + keys.toString().trim());

        post("com.tencent.mm", 1, "Ann", "Dinner at seven, bring the wine please");
        say("pushes", "WeChat notification -> band push 4: " + band.lastPush(4));
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        say("pushes", "PHONE_STATE RINGING 13800138000 -> band push 1: " + band.lastPush(1));
        band.sendCommand(0x03, 1);
        AppHost.idle();
        say("pushes", "band command F5 03 01 -> CallReject.mute (ignored on P and later): link connected "
                + BluetoothLeService.getConnectionState());
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        band.sendCommand(0x03, 0);
        AppHost.idle();
        say("pushes", "band command F5 03 00 -> CallReject.reject (endCall): ACTION_INCOMING_OFFHOOK sent "
                + (lastBroadcast(Constant.ACTION_INCOMING_OFFHOOK) != null) + ", band pushes 2 (call ended): " + band.pushes(2).size()
                + " " + hex(band.lastWritten(0xF6, 2)));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        say("pushes", "PHONE_STATE IDLE -> band pushes 2 (call ended, empty text): " + band.pushes(2).size());

        ByteArrayOutputStream pdu = new ByteArrayOutputStream(); // SMS-DELIVER from +15551234567, UCS-2
        byte[] text = "Hi there".getBytes(StandardCharsets.UTF_16BE);
        for (int b : new int[]{0x00, 0x04, 0x0B, 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, 0xF7, 0x00, 0x08,
                0x42, 0x10, 0x21, 0x21, 0x43, 0x65, 0x00, text.length}) pdu.write(b);
        pdu.write(text, 0, text.length);
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        AppHost.idle();
        say("pushes", "SMS_RECEIVED -> band push 3: " + band.lastPush(3));

        post("com.netease.cloudmusic", 2, "Yesterday", "The Beatles");
        say("pushes", "music app notification -> band push 48: " + band.lastPush(48));
        band.sendCommand(0x02, 3);
        AppHost.idle();
        say("pushes", "band command F5 02 03 -> media keys " + shadowOf(app.getSystemService(AudioManager.class))
                .getDispatchedMediaKeyEvents().stream().map(e -> KeyEvent.keyCodeToString(e.getKeyCode())
                        + (e.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up")).collect(Collectors.toList()));

        band.sendCommand(0x01);
        AppHost.idle();
        Activity find = open(next());
        show("find phone", find, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        boolean openAt1800 = !find.isFinishing();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        say("pushes", "band command F5 01 -> " + find.getClass().getSimpleName() + " open at 1.8 s: " + openAt1800
                + ", closed itself at 1.9 s: " + find.isFinishing());

        click(notify.findViewById(R.id.sc_wechat));
        post("com.tencent.mm", 1, "Ann", "Running late");
        say("pushes", "WeChat switched off (SP " + Constant.WECHAT_NOTIFICATION + "=" + sp(Constant.WECHAT_NOTIFICATION, true)
                + "), another WeChat post -> band pushes 4: " + band.pushes(4));
        notify.finish();
    }

    /** long sit, lift, reset, profile and units, menstrual, password, alarm. */
    private void settings() throws Exception {
        tab(3);
        click(main.findViewById(R.id.sc_sendary));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(1);
        show("long sit picker", main, picker);
        click(picker.findViewById(R.id.tv_positive));
        say("settings", "long sit: SP long_sit=" + sp("long_sit", false) + " long_sit_time=" + sp("long_sit_time", 0)
                + "; band got " + hex(band.lastWritten(0xF7, 2)));
        click(main.findViewById(R.id.sc_lift));
        say("settings", "lift to view: SP display_lift_to_view=" + sp("display_lift_to_view", 0)
                + "; band got " + hex(band.lastWritten(0xF7, 3)));
        click(main.findViewById(R.id.rl_reset));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        show("reset confirm", main, confirm);
        String before = hex(band.lastWritten(0xF7, 4));
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        say("settings", "reset: band got " + before + " before the confirm, " + hex(band.lastWritten(0xF7, 4)) + " after");

        Activity profile = openRow(main, R.id.rl_info);
        type(profile, R.id.et_height, "180");
        type(profile, R.id.et_weight, "75.6");
        click(profile.findViewById(R.id.tv_save));
        show("profile saved", profile, null);
        say("settings", "profile: SP user_height=" + sp("user_height", 0) + " user_weight=" + sp("user_weight", 0f)
                + "; band got " + hex(band.lastWritten(0xF7, 5)) + " (cm, kg, metric 1)");
        Activity units = openRow(profile, R.id.rl_unit);
        click(units.findViewById(R.id.rl_unit_ml));
        show("units set to miles", units, null);
        say("settings", "units: SP unit=" + sp("unit", "") + "; band got " + hex(band.lastWritten(0xF7, 5)) + " (metric 0)");
        units.finish();
        profile.finish();

        Activity menstrual = openRow(main, R.id.rl_menstrual);
        type(menstrual, R.id.et_days, "6");
        type(menstrual, R.id.et_duration, "30");
        ((DatePicker) menstrual.findViewById(R.id.dp_start)).updateDate(2024, Calendar.JANUARY, 15);
        show("menstrual cycle", menstrual, null);
        click(menstrual.findViewById(R.id.tv_save));
        say("settings", "menstrual: SP menstrual_days=" + sp("menstrual_days", 0) + " menstrual_duration="
                + sp("menstrual_duration", 0) + " menstrual_set=" + sp("menstrual_set", "") + "; band got "
                + hex(band.lastWritten(0xF7, 6)));
        menstrual.finish();

        Activity password = openRow(main, R.id.rl_password);
        type(password, R.id.et_password, "1234");
        show("band password set", password, null);
        say("settings", "password: SP band_password=" + sp("band_password", "") + " has_init_pwd="
                + sp("has_init_pwd", false) + "; band got " + hex(band.lastWritten(0xF7, 7)) + ", band's password "
                + band.password());
        password.finish();

        Activity alarms = openRow(main, R.id.rl_alarm);
        click(alarms.findViewById(R.id.tv_add));
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = add.findViewById(R.id.tp_alarm);
        time.setHour(7);
        time.setMinute(30);
        show("add alarm", alarms, add);
        click(add.getButton(DialogInterface.BUTTON_POSITIVE));
        AlarmModel row = DataSupport.where("id > ?", "0").find(AlarmModel.class).get(0);
        ShadowAlarmManager.ScheduledAlarm due = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        Intent fired = shadowOf(due.operation).getSavedIntent();
        say("settings", "alarm row " + row.getTime() + " repeat '" + row.getRepeat_time() + "' " + row.getStatus()
                + "; AlarmManager due " + new Date(due.triggerAtTime) + " -> " + fired.getComponent().getShortClassName()
                + " id=" + fired.getLongExtra("id", -1));
        due.operation.send(); // the system's delivery at the due time
        AppHost.idle();
        say("settings", "alarm fired: ALARM_ON sent " + (lastBroadcast(AlarmClockReceiver.ALARM_ON) != null)
                + ", row now " + DataSupport.find(AlarmModel.class, row.getId()).getStatus() + "; band got "
                + hex(band.lastWritten(0xF7, 8)));
        show("alarms after firing", alarms, null);
        alarms.finish();

        Activity policy = openRow(main, R.id.rl_privacy_policy);
        show(policy.getClass().getSimpleName(), policy, null);
        policy.finish();
    }

    /** a run from the find tab, its totals, the running record. */
    private void runs() throws Exception {
        tab(2);
        MapsInitializer.setNetworkEnable(false);
        RunningMapActivity map = (RunningMapActivity) openRow(main, R.id.rl_run);
        click(map.findViewById(R.id.iv_play));
        for (int i = 0; i < 4; i++) { // the location client gives a fix every 2 s
            map.onLocationChanged(fix(39.900 + i * 0.001, 116.4));
            AppHost.runUntil(() -> false, 2000);
        }
        TextView time = map.findViewById(R.id.tv_time);
        waitFor(() -> time.getText().toString().compareTo("00:00:03") >= 0, 30000);
        click(map.findViewById(R.id.iv_play));
        show("run stopped", map, null);
        say("runs", "time " + text(map, R.id.tv_time) + ", distance " + text(map, R.id.tv_distance)
                + ", kcal " + text(map, R.id.tv_kcal));
        List<MotionModel> rows = DataSupport.where("id > ?", "0").order("id ASC").find(MotionModel.class);
        say("runs", rows.size() + " MotionModel rows: " + rows.stream().map(m -> m.getLat() + "," + m.getLng()
                + " t=" + m.getTime()).collect(Collectors.joining("; ")));
        map.finish();

        List<List<?>> totals = new ArrayList<>();
        // now, a time within today: hour slots count from the day's 00:00
        new RunningTask().execute(System.currentTimeMillis(), RunningTask.TASK_DAY, totals::add);
        waitFor(() -> !totals.isEmpty(), 5000);
        int[] perHour = (int[]) totals.get(0).get(RunningTask.INDEX_PER_DISTANCE);
        say("runs", "RunningTask today: distance " + totals.get(0).get(RunningTask.INDEX_DISTANCE) + " m, seconds "
                + totals.get(0).get(RunningTask.INDEX_SECOND) + ", per hour " + Arrays.toString(perHour));

        Activity record = openRow(main, R.id.rl_record);
        show("running record", record, null);
        record.finish();
    }

    /** OTA for the three band models, the "latest" dialog, the store check. */
    private void updates(File bucket, StorePageServer store) throws Exception {
        tab(3);
        ota("Telink", () -> TelinkOta.getBytesCount() > 0, band::telinkOk, band::telinkImage);
        BandStandIn mxd = connectVia("C0:11:22:33:44:66", "MS-Band MXD", BandStandIn.OTA_MXD);
        ota("MXD", () -> BluetoothLeService.mxdBinBuf != null, mxd::mxdOk, mxd::mxdImage);
        BandStandIn suota = connectVia("C0:11:22:33:44:77", "MS-Band SUOTA", BandStandIn.OTA_SUOTA);
        ota("SUOTA", () -> ReflectionHelpers.getStaticField(SuotaManager.class, "otaData") != null,
                suota::suotaOk, suota::suotaImage);

        Files.delete(new File(bucket, "P1_0B_00_01.bin").toPath());
        Files.write(new File(bucket, "P1_0A_00_01.bin").toPath(), image);
        click(main.findViewById(R.id.rl_ota));
        waitFor(() -> alert().equals(app.getString(R.string.fw_latest_version)), 20000);
        show("firmware check with the same version", main, ShadowAlertDialog.getLatestAlertDialog());
        say("updates", "band firmware " + sp("firmware_version", "") + ", only P1_0A_00_01.bin stored -> dialog '" + alert() + "'");
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));

        store.setVersion("9.9.9");
        SPUtils.put(app, "check_app_version_time", 0L);
        mainController.pause().resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.new_app_version)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())), 10000);
        show("new app version alert", main, ShadowAlertDialog.getLatestAlertDialog());
        say("updates", "store page 9.9.9 -> SP has_new_app_version=" + sp("has_new_app_version", false));
    }

    /**
     * My > firmware with a newer image stored: waits for the prompt and the image loaded for this
     * band model, confirms, and runs the progress dialog to its max.
     */
    private void ota(String model, BooleanSupplier loaded, BooleanSupplier done, Supplier<byte[]> received) throws Exception {
        click(main.findViewById(R.id.rl_ota));
        waitFor(() -> alert().equals(app.getString(R.string.fw_could_upgrade)) && loaded.getAsBoolean(), 20000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        show("firmware update prompt " + model, main, prompt);
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(), 20000);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> done.getAsBoolean() && progress.getProgress() == progress.getMax(), 120000);
        show("OTA progress " + model, main, progress);
        byte[] got = received.get();
        say("updates", model + " (sOtaType " + BluetoothLeService.sOtaType + "): prompt '" + prompt.getButton(
                DialogInterface.BUTTON_POSITIVE).getText() + "' clicked, progress " + progress.getProgress() + "/"
                + progress.getMax() + ", band check ok " + done.getAsBoolean() + ", band holds " + got.length
                + " bytes, image " + image.length + " bytes, same bytes " + Arrays.equals(Arrays.copyOf(got, image.length), image));
    }

    /** Bonds another band and connects it from My > Device; waits for its sync to end. */
    private BandStandIn connectVia(String address, String name, int otaType) throws Exception {
        BandStandIn other = new BandStandIn(app, address, name, otaType).install();
        other.setBattery(80, 3);
        other.setFirmware("P1.0A.00.01");
        long syncs = broadcasts(Constant.ACTION_SYNC_END);
        Activity device = openRow(main, R.id.rl_device);
        ListView list = device.findViewById(R.id.lv_devices);
        for (int i = 0; i < list.getCount(); i++) {
            if (String.valueOf(list.getItemAtPosition(i)).endsWith(address)) list.performItemClick(list.getChildAt(i), i, i);
        }
        waitFor(() -> BluetoothLeService.sConnectionState == 2 && broadcasts(Constant.ACTION_SYNC_END) > syncs, 10000);
        show("device screen " + name, device, null);
        say("updates", "connected " + BluetoothLeService.getConnectedAddress() + " " + sp(Constant.DEVICE_NAME, "")
                + ": firmware " + sp("firmware_version", "") + ", battery " + sp("batt_percentage", 0) + "%, sOtaType "
                + BluetoothLeService.sOtaType);
        device.finish();
        return other;
    }

    /******************************** helpers ********************************/

    /** Lets time pass until done holds; a run that never gets there stops here. */
    private static void waitFor(BooleanSupplier done, long maxMillis) {
        if (!AppHost.runUntil(done, maxMillis)) throw new IllegalStateException("not reached in " + maxMillis + " ms");
    }

    private void tab(int index) {
        tabs.getTabAt(index).select();
        AppHost.idle();
    }

    /** Clicks, then runs the main looper (ButterKnife's click debounce is cleared by a posted task). */
    private static void click(View v) {
        v.performClick();
        AppHost.idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        AppHost.idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString().replace('\n', ' ');
    }

    /** Clicks a row and builds the screen the app started. */
    private Activity openRow(Activity from, int row) throws Exception {
        click(from.findViewById(row));
        return open(next());
    }

    /** The next activity the app started, skipping permission requests (no component). */
    private static Intent next() {
        Intent intent = AppHost.nextActivity();
        while (intent != null && intent.getComponent() == null) intent = AppHost.nextActivity();
        return intent;
    }

    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(c, intent).setup().get();
        AppHost.idle();
        return activity;
    }

    /** Posts a notification to the app's listener service as the system does. */
    private void post(String pkg, int id, String title, String text) {
        if (listener == null) {
            listener = Robolectric.buildService(NotificationService.class).create().get();
            listener.onListenerConnected();
        }
        Notification n = new Notification();
        n.extras.putString(Notification.EXTRA_TITLE, title);
        n.extras.putString(Notification.EXTRA_TEXT, text);
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, n, Process.myUserHandle(), 0);
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        AppHost.idle();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800138000"));
        AppHost.idle();
    }

    private static AMapLocation fix(double lat, double lng) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        return fix;
    }

    private Object sp(String key, Object def) {
        return SPUtils.get(app, key, def);
    }

    private Intent lastBroadcast(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).orElse(null);
    }

    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /** The message of the latest alert dialog if it is showing, else "". */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private static String hex(byte[] packet) {
        if (packet == null) return "nothing";
        StringBuilder s = new StringBuilder();
        for (byte b : packet) s.append(String.format("%02X ", b & 0xFF));
        return s.toString().trim();
    }

    private static void say(String area, String evidence) {
        System.out.println("== [" + area + "] " + evidence);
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
