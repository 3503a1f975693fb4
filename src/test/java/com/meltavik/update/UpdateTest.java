/*
 * Robolectric tests for firmware and app updates, run against a local file server for the OSS
 * bucket, a local store page server and a simulated band with a chosen OTA method. connect fills
 * the bucket, bonds and syncs the band and opens the My tab; check taps the firmware row and waits
 * for a given prompt. ota accepts the prompt and waits until the band holds the whole image and
 * the progress dialog is full. Other tests call the version rule, the image packers, the Nordic
 * DFU starter and the PixArt helper directly. The helpers fill bucket, oss, store and band, and
 * tearDown stops whichever servers were started.
 */
package com.meltavik.update;

import static com.meltavik.stubs.AppHost.*;
import static com.meltavik.stubs.BandStandIn.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;
import com.meltavik.R;
import com.meltavik.activity.MainActivity;
import com.meltavik.constant.Constant;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.service.dialog.OtaData;
import com.meltavik.service.dialog.SuotaBLE;
import com.meltavik.service.dialog.SuotaManager;
import com.meltavik.service.nordic.nordicdfu.NordicDFUService;
import com.meltavik.service.nordic.nordicdfu.NordicDfu;
import com.meltavik.service.pixart.PxiBleOTAhelper;
import com.meltavik.stubs.BandStandIn;
import com.meltavik.stubs.OssServer;
import com.meltavik.stubs.StorePageServer;
import com.meltavik.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = app();
    /**
     * Filled from a fixed seed in setUp, so each run sends the same bytes.
     */
    private final byte[] image = new byte[1000];
    /**
     * Set by connect; updateCheckAndBattery later adds a newer file to it.
     */
    private File bucket;
    /**
     * oss and store stay null unless a test starts them; tearDown stops only the ones set.
     */
    private OssServer oss;
    private StorePageServer store;
    private BandStandIn band;

    @Before
    public void setUp() {
        new Random(7).nextBytes(image);
        // Static, so it is reset before each test to keep a value left by another test out of the
        // flow.
        Aliyun.otaGetting = false;
        // A stored policy version skips the agreement dialog on every launch.
        put("privacy_policy_version", "1.0");
    }

    @After
    public void tearDown() {
        if (oss != null) oss.stop();
        if (store != null) store.stop();
    }

    // Telink OTA from My > firmware via the update prompt
    @Test
    public void telinkOta() throws Exception {
        // 1000 bytes in 16-byte blocks is 62.5, rounded up to 63; the band's copy is compared only
        // over the image length.
        assertEquals(63, ota(OTA_TELINK, () -> TelinkOta.getBytesCount() > 0, () -> band.telinkOk()).getMax());
        assertArrayEquals(image, Arrays.copyOf(band.telinkImage(), image.length));
    }

    // MXD OTA
    @Test
    public void mxdOta() throws Exception {
        assertEquals(63, ota(OTA_MXD, () -> BluetoothLeService.mxdBinBuf != null, () -> band.mxdOk()).getMax());
        assertArrayEquals(image, band.mxdImage());
    }

    // Dialog SUOTA; progress counted in blocks like the max
    @Test
    public void suotaOta() throws Exception {
        int max = ota(OTA_SUOTA, () -> ReflectionHelpers.getStaticField(SuotaManager.class, "otaData") != null,
                () -> band.suotaOk()).getMax();
        // The last relayed progress must equal the dialog's maximum.
        assertEquals(max, lastBroadcast("com.gj.meltavik.ACTION_DIALOG_OTA_PROGRESS").getIntExtra("dialog_progress", 0));
        assertArrayEquals(image, band.suotaImage());
        // Schedules a delayed read and releases SuotaBLE before it runs; advancing 2100 ms lets
        // the read fire, and the test passes only if it does so without throwing.
        new SuotaBLE(new Handler(Looper.getMainLooper()), null).readNextCharacteristic();
        SuotaBLE.release(); // within the read's 2 s delay
        runUntil(() -> false, 2100);
    }

    // link lost during an OTA -> failure dialog
    @Test
    public void disconnectDuringOta() throws Exception {
        check(connect(OTA_MXD, 80, "P1_0B_00_01.bin"), R.string.fw_could_upgrade, () -> BluetoothLeService.mxdBinBuf != null);
        positive();
        // The progress dialog must appear before the link is dropped.
        assertTrue(stepUntil(() -> getLatestDialog() instanceof ProgressDialog, 100));
        ProgressDialog progress = (ProgressDialog) getLatestDialog();
        band.dropLink();
        // Losing the link mid-transfer replaces the progress dialog with a MaterialDialog showing
        // fw_ota_fail.
        assertTrue(runUntil(() -> getLatestDialog() instanceof MaterialDialog, 5000));
        assertEquals(str(R.string.fw_ota_fail), ((MaterialDialog) getLatestDialog()).getContentView().getText().toString());
        assertFalse(progress.isShowing());
        Dialog fail = getLatestDialog();
        fail.dismiss();
        app.sendBroadcast(new Intent("com.gj.meltavik.ACTION_GATT_DISCONNECTED")); // a later drop
        idle();
        // A later disconnect raises no new dialog.
        assertSame(fail, getLatestDialog());
    }

    // latest dialog; low battery refused (MyFragment, confirmedOTA); charging proceeds
    @Test
    public void updateCheckAndBattery() throws Exception {
        // Only the current P1_0A_00_01 is in the bucket, so the check reports the latest version.
        MainActivity main = connect(OTA_TELINK, 30, "P1_0A_00_01.bin");
        check(main, R.string.fw_latest_version, () -> true);
        getLatestAlertDialog().dismiss();
        // With P1_0B_00_01 added, battery at 30 and status 3, the prompt now refuses for low
        // battery.
        Files.write(new File(bucket, "P1_0B_00_01.bin").toPath(), image);
        check(main, R.string.low_battery_for_ota, () -> true);
        getLatestAlertDialog().dismiss();
        // Even with OTA_FORCE set, a check request must not confirm the OTA within 2 s while the
        // battery is low.
        put("OTA_FORCE", true);
        app.sendBroadcast(new Intent(Constant.ACTION_CHK_UPGRADE));
        assertFalse(runUntil(() -> lastBroadcast("com.gj.meltavik.ACTION_OTA_CONFIRMED") != null, 2000));
        put("OTA_FORCE", false);
        // Status 1 lets the same 30% battery reach the upgrade prompt.
        put("batt_status", 1);
        check(main, R.string.fw_could_upgrade, () -> TelinkOta.getBytesCount() > 0);
        // Switching back to status 3 before accepting makes the start fail with force_ota_failed,
        // and nothing reaches the band.
        put("batt_status", 3);
        positive();
        assertTrue(runUntil(() -> alert().equals(str(R.string.force_ota_failed)), 2000));
        assertEquals(0, band.telinkImage().length);
        // With status 1 again, a direct confirm broadcast runs the whole Telink transfer.
        put("batt_status", 1);
        app.sendBroadcast(new Intent("com.gj.meltavik.ACTION_OTA_CONFIRMED"));
        assertTrue(runUntil(() -> band.telinkOk(), 20000));
    }

    // chkOta: same product/app component, higher hex core; malformed false
    @Test
    public void chkOtaRule() {
        Aliyun aliyun = new Aliyun(app);
        // P1.0A.00.01 finds P1_0B_00_01 higher, so true; for P1.0B.00.01, P1_0F_00_02 does not
        // count though 0F is higher, so false; P2.0E.00.01 finds P2_0F_00_01; P1.0A.00 has three
        // parts and gives false.
        aliyun.setOtaList(versions("P1_0B_00_01", "P2_0F_00_01", "P1_0F_00_02"));
        assertTrue(chkOta(aliyun, "P1.0A.00.01"));
        assertFalse(chkOta(aliyun, "P1.0B.00.01"));
        assertTrue(chkOta(aliyun, "P2.0E.00.01"));
        assertFalse(chkOta(aliyun, "P1.0A.00"));
    }

    // Telink block and end command layout; SUOTA blocks with the XOR byte
    @Test
    public void otaImageLayout() {
        assertEquals(0x4B37, TelinkOta.crc16("123456789".getBytes(), 9));
        // 16 * 300 + 1 bytes make 301 blocks; the last, index 300, holds the single byte 0x5A.
        byte[] bin = new byte[16 * 300 + 1];
        bin[16 * 300] = 0x5A;
        TelinkOta.setFile(bin);
        byte[] last = TelinkOta.getBlock(300);
        // A block is its index low byte first (0x2C, 1 for 300), 16 data bytes with unused ones
        // 0xFF, then a CRC-16 of the first 18 bytes, low byte first.
        assertArrayEquals(new byte[]{0x2C, 1, 0x5A, (byte) 0xFF}, new byte[]{last[0], last[1], last[2], last[17]});
        assertEquals(TelinkOta.crc16(last, 18), (last[18] & 0xFF) | (last[19] & 0xFF) << 8);
        // The end command holds the last index 300 (0x2C, 1) and then its bitwise complement
        // 0xFED3, low byte first.
        assertArrayEquals(new byte[]{2, (byte) 0xFF, 0x2C, 1, (byte) 0xD3, (byte) 0xFE}, TelinkOta.getEndCmd());
        TelinkOta.close();

        // 481 image bytes plus one XOR byte over all of them make 482: three blocks, the first of
        // 12 chunks and the last a single chunk of the final image byte and the XOR, 2 bytes past
        // a whole number of blocks.
        byte[] suota = Arrays.copyOf(image, 481);
        OtaData data = new OtaData(suota);
        byte x = 0;
        for (byte b : suota) x ^= b;
        assertEquals(3, data.getNumberOfBlocks());
        assertEquals(12, data.getBlock(0).length);
        assertArrayEquals(new byte[][]{{suota[480], x}}, data.getBlock(2));
        assertEquals(2, data.getNumberOfBytes() % data.getFileBlockSize());
    }

    // NordicDfu refusals, service start, relayed progress/error/finish
    @Test
    public void nordicDfu() throws Exception {
        // Clears the started-service list so the refusals below see only this test's starts.
        shadowOf(app).clearStartedServices();
        NordicDfu dfu = new NordicDfu(app);
        // startDFU refuses without a device, without a zip path, and while the zip file does not
        // exist, starting no service and sending nothing.
        assertFalse(dfu.startDFU());
        dfu.setDevice(BAND_ADDRESS);
        assertFalse(dfu.startDFU());
        File zip = new File(app.getCacheDir(), "fw.zip");
        dfu.setZipFile(zip.getPath());
        assertFalse(dfu.startDFU());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(lastBroadcast(Constant.ACTION_NORDIC_OTA));

        Files.write(zip.toPath(), new byte[4]);
        assertTrue(dfu.startDFU());
        assertEquals(NordicDFUService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(lastBroadcast(Constant.ACTION_NORDIC_OTA));
        // nordic_dfu is set before each relayed event to show that both completion and error clear
        // it.
        put("nordic_dfu", true);
        // DFU library progress arrives as a local broadcast and is relayed as
        // ACTION_NORDIC_OTA_PROGRESS with the same value.
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, 42);
        assertEquals(42, lastBroadcast(Constant.ACTION_NORDIC_OTA_PROGRESS).getIntExtra("nordic_progress", -1));
        dfuBroadcast(DfuBaseService.BROADCAST_PROGRESS, DfuBaseService.PROGRESS_COMPLETED);
        assertNotNull(lastBroadcast(Constant.ACTION_NORDIC_OTA_FINISH));
        assertFalse((boolean) SPUtils.get(app, "nordic_dfu", true));
        assertTrue(dfu.startDFU());
        put("nordic_dfu", true);
        // An error code is relayed as a nordic_error string.
        dfuBroadcast(DfuBaseService.BROADCAST_ERROR, 4096);
        assertNotNull(lastBroadcast(Constant.ACTION_NORDIC_OTA_PROGRESS).getStringExtra("nordic_error"));
        assertFalse((boolean) SPUtils.get(app, "nordic_dfu", true));
    }

    // store version check on onResume, once a day
    @Test
    public void appVersionCheck() throws Exception {
        store = new StorePageServer("9.9.9");
        store.start();
        System.setProperty("meltavik.store.url", store.url());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch()).setup();
        // 9.9.9 is newer than the app, so the new-version title shows and has_new_app_version is
        // set.
        assertTrue(runUntil(() -> getLatestAlertDialog() != null
                && str(R.string.new_app_version).equals(String.valueOf(shadowOf(getLatestAlertDialog()).getTitle())), 10000));
        assertTrue((boolean) SPUtils.get(app, "has_new_app_version", false));

        store.setVersion("1.0.0");
        long now = System.currentTimeMillis() / 1000;
        // A check 25 hours ago is over a day old, so resuming asks the store again and 1.0.0
        // clears the flag.
        put("check_app_version_time", now - 25 * 3600);
        c.pause().resume();
        assertTrue(runUntil(() -> !(boolean) SPUtils.get(app, "has_new_app_version", true), 10000));
        // 23 hours is under a day, so resuming makes no third request.
        put("check_app_version_time", now - 23 * 3600);
        c.pause().resume();
        assertFalse(runUntil(() -> store.requests() > 2, 1000));
    }

    // PixArt checksum (16-bit wrap) and UUID expansion
    @Test
    public void pixartHelper() {
        PxiBleOTAhelper helper = PxiBleOTAhelper.getInstance();
        byte[] ff = new byte[258];
        Arrays.fill(ff, (byte) 0xFF);
        helper.setSourceFile(Arrays.copyOf(ff, 257));
        // 257 bytes of 0xFF sum to 65535; 258 sum to 65790, which wraps in 16 bits to 254.
        assertEquals(65535, helper.getSourceFileCRC());
        helper.setSourceFile(ff);
        assertEquals(254, helper.getSourceFileCRC());
        helper.setOtaServiceUUID("fff0");
        assertEquals("0000fff0-0000-1000-8000-00805f9b34fb", helper.getOTA128bitServiceUUID().toString());
    }

    private MainActivity connect(int otaType, int battery, String... bins) throws Exception {
        // A temp directory is the OSS root, with the bucket below it holding each named bin filled
        // with the image.
        File root = Files.createTempDirectory("oss").toFile();
        bucket = new File(root, Aliyun.BUCKET_OTA);
        bucket.mkdirs();
        for (String bin : bins) Files.write(new File(bucket, bin).toPath(), image);
        oss = new OssServer(root);
        oss.start();
        System.setProperty("meltavik.oss.endpoint", oss.endpoint());
        band = bondBand(otaType);
        // Status 3 in every connect call; tests change batt_status later to switch the battery
        // rule.
        band.setBattery(battery, 3);
        band.setFirmware("P1.0A.00.01");
        startService();
        BluetoothLeService.connect(BAND_ADDRESS);
        // Waits for connection state 2 and the first sync's end before the UI starts.
        assertTrue(runUntil(() -> BluetoothLeService.sConnectionState == 2 && lastBroadcast(Constant.ACTION_SYNC_END) != null, 10000));
        // A check time of now keeps the store check from running at launch.
        put("check_app_version_time", System.currentTimeMillis() / 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch()).setup().get();
        ((TabLayout) main.findViewById(R.id.main_tabLayout)).getTabAt(3).select();
        return main;
    }

    private void check(MainActivity main, int message, BooleanSupplier also) {
        // Idles first so the tab selection made by connect has run before the click.
        idle();
        main.findViewById(R.id.rl_ota).performClick();
        assertTrue(runUntil(() -> alert().equals(str(message)) && also.getAsBoolean(), 20000));
    }

    private ProgressDialog ota(int otaType, BooleanSupplier loaded, BooleanSupplier done) throws Exception {
        check(connect(otaType, 80, "P1_0B_00_01.bin"), R.string.fw_could_upgrade, loaded);
        positive();
        // The 20 s and 120 s bounds limit the wait for the prompt to become progress and for the
        // transfer to finish.
        assertTrue(runUntil(() -> getLatestDialog() instanceof ProgressDialog, 20000));
        ProgressDialog progress = (ProgressDialog) getLatestDialog();
        assertTrue(runUntil(() -> done.getAsBoolean() && progress.getProgress() == progress.getMax(), 120000));
        return progress;
    }

    private boolean chkOta(Aliyun aliyun, String firmware) {
        put("firmware_version", firmware);
        return aliyun.chkOta();
    }

    private void dfuBroadcast(String action, int data) {
        // Local broadcast with the band's address and the data value, then idles so the relay has
        // run.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, BAND_ADDRESS).putExtra(DfuBaseService.EXTRA_DATA, data));
        idle();
    }

    private static ArrayList<HashMap<String, Object>> versions(String... names) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        for (String name : names) list.add(new HashMap<>(Map.of("ota_version", name)));
        return list;
    }

    private Intent launch() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private Intent lastBroadcast(String action) {
        // Last match, unlike BandSyncTest's first match, so repeated actions give the newest.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).reduce((a, b) -> b).orElse(null);
    }

    private String str(int id) {
        return app.getString(id);
    }

    private static void positive() {
        getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String alert() {
        AlertDialog d = getLatestAlertDialog();
        // Empty when no alert exists or it is hidden, so callers compare without a null check.
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private void put(String key, Object value) {
        SPUtils.put(app, key, value);
    }
}
