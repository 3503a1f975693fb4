// Stands in for the band: the wristband (with its Telink, MXD or Dialog SUOTA OTA target) on
// Robolectric's BLE shadows. It answers the app's packets as /work/shared/BAND.md says, from data the run sets.
package com.meltavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meltavik.service.dialog.SuotaConstant;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A band for Robolectric's BLE shadows. install() makes the adapter know it (enabled, bonded) and
 * builds its GATT services on each connectGatt. The band answers every packet on the main looper,
 * as a real link does: notifications come later, never inside the app's write call. Write
 * confirmations (onCharacteristicWrite) are posted too, before the answer to that write; all other
 * GATT callbacks of the shadow reach the app unchanged and at once.
 * <p>
 * SUOTA target: patch data size 20 and MTU 23, so the app uses chunks of 20 in blocks of 240;
 * status notifications are one byte: 0x10 when an image starts, 0x02 after each complete block
 * and after a good end (CRC) check. Errors are only recorded (suotaOk() false).
 */
public class BandStandIn {
    private static final String TAG = "BandStandIn";

    public static final int OTA_NONE = 0;
    public static final int OTA_TELINK = 1;
    public static final int OTA_MXD = 2;
    public static final int OTA_SUOTA = 5;

    static final UUID BAND_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID BAND_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID BAND_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID TELINK_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    static final UUID TELINK_OTA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    static final UUID MXD_SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    static final UUID MXD_CMD = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    static final UUID MXD_DATA = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    private static final int SUOTA_PATCH_DATA_SIZE = 20;
    private static final int SUOTA_MTU = 23;
    private static final int SUOTA_IMG_STARTED = 0x10;
    private static final int SUOTA_CMP_OK = 0x02;

    private final Context context;
    private final String address;
    private final String name;
    private final int otaType;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothDevice device;
    private Link link;

    // data the run gives
    private int battery, battStatus, features;
    private String firmware = "";
    private int curState, curSteps, curKcal;
    private Calendar stepBase;
    private int stepInterval;
    private final List<Integer> steps = new ArrayList<>();
    private final List<SleepDay> sleepDays = new ArrayList<>();
    private int[][] analysis = new int[0][];
    private int heartRate, bpSys, bpDia;
    private String password;

    // what the app sent
    private final List<byte[]> written = new ArrayList<>();
    private final Map<Integer, ByteArrayOutputStream> pushParts = new HashMap<>();
    private final Map<Integer, List<String>> pushes = new HashMap<>();

    private boolean telinkStarted, telinkEnded, telinkError;
    private int telinkNext;
    private final ByteArrayOutputStream telinkData = new ByteArrayOutputStream();

    private int mxdSize = -1;
    private boolean mxdEnded, mxdError;
    private final ByteArrayOutputStream mxdData = new ByteArrayOutputStream();

    private boolean suotaStarted, suotaCrcOk, suotaRebooted, suotaError;
    private int patchLen;
    private final ByteArrayOutputStream suotaBlock = new ByteArrayOutputStream();
    private final ByteArrayOutputStream suotaStream = new ByteArrayOutputStream();

    private static class SleepDay {
        final int year, month, day, hour, minute;
        final int[][] records;

        SleepDay(int year, int month, int day, int hour, int minute, int[][] records) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.records = records;
        }
    }

    /**
     * @param otaType 0 none, 1 Telink, 2 MXD, 5 Dialog SUOTA: which OTA service the band offers
     */
    public BandStandIn(Context context, String address, String name, int otaType) {
        this.context = context;
        this.address = address;
        this.name = name;
        this.otaType = otaType;
    }

    /**
     * Enables the adapter, names the device, adds it to the bonded devices (keeping the others) and
     * takes every connectGatt to it.
     */
    public BandStandIn install() {
        // Unlike a real adapter, which lists a device as bonded only after pairing with it, this
        // marks the band as bonded directly through the shadow, so no pairing step takes place.
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) bonded.addAll(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        return this;
    }

    public BluetoothDevice device() {
        return device;
    }

    /**
     * The latest connection's gatt, null before the app connected.
     */
    public synchronized BluetoothGatt gatt() {
        return link == null ? null : link.gatt;
    }

    /**
     * The band goes away: it answers no more writes, and the app gets
     * onConnectionStateChange(DISCONNECTED), posted.
     */
    public void dropLink() {
        Link l;
        synchronized (this) {
            l = link;
        }
        if (l == null) return;
        l.dropped = true;
        main.post(() -> shadowOf(l.gatt).notifyDisconnection(address));
    }

    /******************************** data the run gives ********************************/

    /** For F7 01: battery percent and status (1/2/3). */
    public synchronized void setBattery(int percent, int status) {
        battery = percent;
        battStatus = status;
    }

    /** For F7 01: feature bits (0 music, 1 menstrual, 2 password, 3 weather, 4 calendar, 5 HR, 6 BP). */
    public synchronized void setFeatures(int flags) {
        features = flags;
    }

    /** For F7 01 and the SUOTA device information: a version like "P1.0A.00.01". */
    public synchronized void setFirmware(String version) {
        firmware = version == null ? "" : version;
    }

    /** For F8 00. */
    public synchronized void setCurrentSteps(int state, int steps, int kcal) {
        curState = state;
        curSteps = steps;
        curKcal = kcal;
    }

    /**
     * Adds records to the one stored step block; its base time and interval are those of the
     * latest call. F8 03 clears the block.
     */
    public synchronized void addStepRecords(Calendar base, int intervalMinutes, int... stepCounts) {
        stepBase = (Calendar) base.clone();
        stepInterval = intervalMinutes;
        for (int s : stepCounts) steps.add(s);
    }

    public synchronized int stepRecordCount() {
        return steps.size();
    }

    /**
     * Stores one sleep day (year like 2024, month 1-12) whose records are {state, minutes}. Days
     * are answered in the order they were added; F9 03 clears them.
     */
    public synchronized void addSleepDay(int year, int month, int day, int hour, int minute, int[][] stateMins) {
        sleepDays.add(new SleepDay(year, month, day, hour, minute, stateMins));
    }

    public synchronized int sleepDayCount() {
        return sleepDays.size();
    }

    /**
     * One row {light, deep, awake} per stored sleep day, in the same order (row i is day i).
     */
    public synchronized void setSleepAnalysis(int[][] lightDeepAwake) {
        analysis = lightDeepAwake == null ? new int[0][] : lightDeepAwake;
    }

    public synchronized void setHeartRate(int bpm) {
        heartRate = bpm;
    }

    public synchronized void setBloodPressure(int sys, int dia) {
        bpSys = sys;
        bpDia = dia;
    }

    /** The band's current password as 4 digits, or null for none. */
    public synchronized void setPassword(String digits) {
        password = digits;
    }

    public synchronized String password() {
        return password;
    }

    /******************************** band -> app ********************************/

    /** Sends F5 payload... to the app, e.g. sendCommand(0x01) find phone, (0x02, b) music, (0x03, code) call. */
    public void sendCommand(int... payload) {
        int[] packet = new int[payload.length + 1];
        packet[0] = 0xF5;
        System.arraycopy(payload, 0, packet, 1, payload.length);
        sendPacket(packet);
    }

    /** Sends any packet on the band's notify characteristic, e.g. an F8 00 of the band's own. */
    public void sendPacket(int... packet) {
        byte[] v = new byte[packet.length];
        for (int i = 0; i < packet.length; i++) v[i] = (byte) packet[i];
        Link l;
        synchronized (this) {
            l = link;
        }
        if (l != null) notifyApp(l, BAND_SERVICE, BAND_NOTIFY, v);
    }

    /******************************** what the app wrote ********************************/

    /** Every packet the app wrote on the band's write characteristic, in order. */
    public synchronized List<byte[]> written() {
        return new ArrayList<>(written);
    }

    /** The last packet written with this header and second byte, or null. */
    public synchronized byte[] lastWritten(int header, int sub) {
        for (int i = written.size() - 1; i >= 0; i--) {
            byte[] v = written.get(i);
            if (v.length >= 2 && (v[0] & 0xFF) == (header & 0xFF) && (v[1] & 0xFF) == (sub & 0xFF)) return v;
        }
        return null;
    }

    /** The completed pushes of this type (F6 type ...), texts in order. */
    public synchronized List<String> pushes(int type) {
        List<String> list = pushes.get(type);
        return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
    }

    public synchronized String lastPush(int type) {
        List<String> list = pushes.get(type);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The data of the Telink blocks received, concatenated (the last block keeps its 0xFF padding). */
    public synchronized byte[] telinkImage() {
        return telinkData.toByteArray();
    }

    /** Start 01 FF, blocks 0..n-1 in order with good CRCs, then 02 FF with n-1 and its complement. */
    public synchronized boolean telinkOk() {
        return telinkStarted && telinkEnded && !telinkError && telinkNext > 0;
    }

    public synchronized byte[] mxdImage() {
        byte[] data = mxdData.toByteArray();
        if (mxdSize < 0 || data.length <= mxdSize) return data;
        byte[] image = new byte[mxdSize];
        System.arraycopy(data, 0, image, 0, mxdSize);
        return image;
    }

    /** 01 size on the command characteristic, exactly size bytes in chunks of at most 16, then 02. */
    public synchronized boolean mxdOk() {
        return mxdSize >= 0 && mxdEnded && !mxdError && mxdData.size() == mxdSize;
    }

    /** The SUOTA image received, without its trailing XOR byte. */
    public synchronized byte[] suotaImage() {
        byte[] stream = suotaStream.toByteArray();
        byte[] image = new byte[Math.max(0, stream.length - 1)];
        System.arraycopy(stream, 0, image, 0, image.length);
        return image;
    }

    /** Started, every block complete, XOR check good at the end signal, then the reboot signal. */
    public synchronized boolean suotaOk() {
        return suotaStarted && suotaCrcOk && suotaRebooted && !suotaError;
    }

    /******************************** GATT ********************************/

    /** One connectGatt: the gatt, the app's callback and the characteristics it turned notifications on for. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final Set<UUID> notifying = Collections.synchronizedSet(new HashSet<>());
        volatile boolean dropped;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (dropped) return;
            byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
            main.post(() -> {
                if (!shadowOf(g).isClosed()) app.onCharacteristicWrite(g, c, status);
            });
            onWrite(this, c.getUuid(), v);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            app.onCharacteristicChanged(g, c, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (d.getUuid().equals(CLIENT_CONFIG)) {
                byte[] v = d.getValue();
                UUID c = d.getCharacteristic().getUuid();
                if (v != null && v.length > 0 && (v[0] & 0x03) != 0) notifying.add(c);
                else notifying.remove(c);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onServiceChanged(BluetoothGatt g) {
            app.onServiceChanged(g);
        }
    }

    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        Link l = new Link(g, sg.getGattCallback());
        synchronized (this) {
            link = l;
        }

        BluetoothGattService band = new BluetoothGattService(BAND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        band.addCharacteristic(writable(BAND_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        BluetoothGattCharacteristic notify = notifiable(BAND_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        band.addCharacteristic(notify);
        sg.addDiscoverableService(band);
        sg.allowCharacteristicNotification(notify);

        if (otaType == OTA_TELINK) {
            BluetoothGattService telink = new BluetoothGattService(TELINK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            telink.addCharacteristic(writable(TELINK_OTA, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            sg.addDiscoverableService(telink);
        } else if (otaType == OTA_MXD) {
            BluetoothGattService mxd = new BluetoothGattService(MXD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic cmd = notifiable(MXD_CMD, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                    | BluetoothGattCharacteristic.PROPERTY_WRITE);
            mxd.addCharacteristic(cmd);
            mxd.addCharacteristic(writable(MXD_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            sg.addDiscoverableService(mxd);
            sg.allowCharacteristicNotification(cmd);
        } else if (otaType == OTA_SUOTA) {
            addSuotaServices(sg);
        }

        sg.setGattCallback(l);
        main.post(() -> {
            if (!sg.isClosed()) sg.notifyConnection(address);
        });
    }

    private void addSuotaServices(ShadowBluetoothGatt sg) {
        String version;
        synchronized (this) {
            version = firmware;
        }
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING, ascii(TAG)));
        info.addCharacteristic(readable(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING, ascii(name)));
        info.addCharacteristic(readable(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING, ascii(version)));
        info.addCharacteristic(readable(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING, ascii(version)));
        sg.addDiscoverableService(info);

        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattService spota = new BluetoothGattService(SuotaConstant.SPOTA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        spota.addCharacteristic(writable(SuotaConstant.SPOTA_MEM_DEV_UUID, rw));
        spota.addCharacteristic(writable(SuotaConstant.SPOTA_GPIO_MAP_UUID, rw));
        spota.addCharacteristic(readable(SuotaConstant.SPOTA_MEM_INFO_UUID, new byte[4]));
        spota.addCharacteristic(writable(SuotaConstant.SPOTA_PATCH_LEN_UUID, rw));
        spota.addCharacteristic(writable(SuotaConstant.SPOTA_PATCH_DATA_UUID, rw
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        BluetoothGattCharacteristic status = notifiable(SuotaConstant.SPOTA_SERV_STATUS_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        status.setValue(new byte[]{0});
        spota.addCharacteristic(status);
        spota.addCharacteristic(readable(SuotaConstant.SUOTA_VERSION_UUID, new byte[]{1}));
        spota.addCharacteristic(readable(SuotaConstant.SUOTA_PATCH_DATA_CHAR_SIZE_UUID, le(SUOTA_PATCH_DATA_SIZE, 2)));
        spota.addCharacteristic(readable(SuotaConstant.SUOTA_MTU_UUID, le(SUOTA_MTU, 2)));
        spota.addCharacteristic(readable(SuotaConstant.SUOTA_L2CAP_PSM_UUID, le(0, 2)));
        sg.addDiscoverableService(spota);
        sg.allowCharacteristicNotification(status);
    }

    private static BluetoothGattCharacteristic writable(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static BluetoothGattCharacteristic notifiable(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = writable(uuid, properties);
        c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /**
     * Posts a notification; it is dropped if the link is gone or the app has not turned
     * notifications on for that characteristic.
     */
    private void notifyApp(Link l, UUID service, UUID uuid, byte[] value) {
        // On a device, BluetoothGatt calls the app's callback on a binder thread when connectGatt
        // was given no Handler. Here every notification runs on the main looper instead, so it
        // reaches the app only when the run lets that looper advance, for example through
        // AppHost.runUntil or stepUntil.
        main.post(() -> {
            ShadowBluetoothGatt sg = shadowOf(l.gatt);
            BluetoothGattService s = l.gatt.getService(service);
            BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(uuid);
            if (c == null || sg.isClosed() || !sg.isConnected() || !l.notifying.contains(uuid)) {
                Log.w(TAG, "notification dropped: " + hex(value));
                return;
            }
            c.setValue(value);
            l.app.onCharacteristicChanged(l.gatt, c, value);
        });
    }

    private void answer(Link l, ByteArrayOutputStream out) {
        notifyApp(l, BAND_SERVICE, BAND_NOTIFY, out.toByteArray());
    }

    private void suotaStatus(Link l, int status) {
        notifyApp(l, SuotaConstant.SPOTA_SERVICE_UUID, SuotaConstant.SPOTA_SERV_STATUS_UUID, new byte[]{(byte) status});
    }

    /******************************** writes ********************************/

    private synchronized void onWrite(Link l, UUID uuid, byte[] v) {
        if (uuid.equals(BAND_WRITE)) onBandPacket(l, v);
        else if (uuid.equals(TELINK_OTA)) onTelink(v);
        else if (uuid.equals(MXD_CMD)) onMxdCmd(v);
        else if (uuid.equals(MXD_DATA)) onMxdData(v);
        else if (uuid.equals(SuotaConstant.SPOTA_MEM_DEV_UUID)) onSuotaMemDev(l, v);
        else if (uuid.equals(SuotaConstant.SPOTA_PATCH_LEN_UUID)) onSuotaPatchLen(v);
        else if (uuid.equals(SuotaConstant.SPOTA_PATCH_DATA_UUID)) onSuotaData(l, v);
    }

    private void onBandPacket(Link l, byte[] v) {
        written.add(v);
        if (v.length < 2) return;
        int sub = v[1] & 0xFF;
        switch (v[0] & 0xFF) {
            case 0xF8:
                onSteps(l, sub, v);
                break;
            case 0xF9:
                onSleep(l, sub, v);
                break;
            case 0xF7:
                onSetting(l, sub, v);
                break;
            case 0xF6:
                onPush(l, v);
                break;
        }
    }

    private void onSteps(Link l, int sub, byte[] v) {
        ByteArrayOutputStream out = packet(0xF8, sub);
        switch (sub) {
            case 0x00:
                out.write(curState);
                put(out, curSteps, 4);
                put(out, curKcal, 3);
                break;
            case 0x01:
                Calendar base = stepBase != null ? stepBase : Calendar.getInstance();
                putDateTime(out, base);
                out.write(stepInterval);
                put(out, steps.size(), 2);
                break;
            case 0x02:
                int start = v.length >= 4 ? u16(v, 2) : 0;
                int n = Math.max(0, Math.min(5, steps.size() - start));
                put(out, start, 2);
                out.write(n);
                for (int i = 0; i < n; i++) put(out, steps.get(start + i), 3);
                break;
            case 0x03:
                steps.clear();
                stepBase = null;
                break;
            default:
                return;
        }
        answer(l, out);
    }

    private void onSleep(Link l, int sub, byte[] v) {
        ByteArrayOutputStream out = packet(0xF9, sub);
        switch (sub) {
            case 0x01: {
                int n = v.length > 2 ? v[2] & 0xFF : 0;
                out.write(n);
                if (n < sleepDays.size()) {
                    SleepDay d = sleepDays.get(n);
                    out.write(d.year - 2000);
                    out.write(d.month);
                    out.write(d.day);
                    out.write(d.hour);
                    out.write(d.minute);
                    out.write(sleepDays.size() - n);
                    out.write(d.records.length);
                } else {
                    Calendar today = Calendar.getInstance();
                    out.write(today.get(Calendar.YEAR) - 2000);
                    out.write(today.get(Calendar.MONTH) + 1);
                    out.write(today.get(Calendar.DAY_OF_MONTH));
                    out.write(0);
                    out.write(0);
                    out.write(0);
                    out.write(0);
                }
                break;
            }
            case 0x02: {
                if (v.length < 6) return;
                int n = v[5] & 0xFF;
                int index = sleepDayIndex(v);
                int[][] records = index < 0 ? new int[0][] : sleepDays.get(index).records;
                int count = Math.max(0, Math.min(5, records.length - n));
                out.write(records.length);
                out.write(n);
                out.write(count);
                for (int i = 0; i < count; i++) {
                    out.write(records[n + i][0]);
                    put(out, records[n + i][1], 2);
                }
                break;
            }
            case 0x04: {
                if (v.length < 5) return;
                int start = Math.max(0, sleepDayIndex(v));
                int count = Math.max(0, Math.min(3, analysis.length - start));
                out.write(v[3]);
                out.write(v[4]);
                out.write(count);
                for (int i = 0; i < count; i++) {
                    int[] row = analysis[start + i];
                    put(out, row[0], 2);
                    put(out, row[1], 2);
                    out.write(row[2]);
                }
                break;
            }
            case 0x03: {
                if (v.length < 5) return;
                out.write(v, 2, 3);
                out.write(sleepDays.size());
                sleepDays.clear();
                analysis = new int[0][];
                break;
            }
            default:
                return;
        }
        answer(l, out);
    }

    /**
     * The stored day whose date is yy mm dd at bytes 2..4 of the request, or -1.
     */
    private int sleepDayIndex(byte[] v) {
        for (int i = 0; i < sleepDays.size(); i++) {
            SleepDay d = sleepDays.get(i);
            if (d.year - 2000 == v[2] && d.month == v[3] && d.day == v[4]) return i;
        }
        return -1;
    }

    private void onSetting(Link l, int sub, byte[] v) {
        ByteArrayOutputStream out = packet(0xF7, sub);
        switch (sub) {
            case 0x01:
                out.write(battery);
                out.write(battStatus);
                put(out, features, 2);
                byte[] version = ascii(firmware);
                out.write(version, 0, version.length);
                break;
            case 0x07: {
                if (v.length < 7) return;
                int action = v[2] & 0xFF;
                StringBuilder digits = new StringBuilder();
                for (int i = 3; i < 7; i++) digits.append(v[i]);
                boolean ok;
                if (action == 0 || action == 1) { // initial, modify
                    password = digits.toString();
                    ok = true;
                } else if (action == 2 || action == 3) { // cancel, reset
                    password = null;
                    ok = true;
                } else { // verify
                    ok = digits.toString().equals(password);
                }
                out.write(action);
                out.write(ok ? 1 : 0);
                break;
            }
            case 0x0A:
                out.write(heartRate);
                break;
            case 0x0B:
                out.write(bpSys);
                out.write(bpDia);
                break;
            default:
                return;
        }
        answer(l, out);
    }

    private void onPush(Link l, byte[] v) {
        if (v.length < 4) return;
        int type = v[1] & 0xFF;
        int index = v[2] & 0xFF;
        int total = v[3] & 0xFF;
        ByteArrayOutputStream parts = pushParts.get(type);
        if (parts == null) {
            parts = new ByteArrayOutputStream();
            pushParts.put(type, parts);
        }
        if (index == 0) parts.reset();
        parts.write(v, 4, v.length - 4);
        if (index == total - 1) {
            List<String> list = pushes.get(type);
            if (list == null) {
                list = new ArrayList<>();
                pushes.put(type, list);
            }
            list.add(new String(parts.toByteArray(), StandardCharsets.UTF_8));
            parts.reset();
        }
        answer(l, packet(0xF6, type, index));
    }

    private void onTelink(byte[] v) {
        if (v.length == 2 && v[0] == 0x01 && v[1] == (byte) 0xFF) {
            telinkStarted = true;
            telinkEnded = false;
            telinkError = false;
            telinkNext = 0;
            telinkData.reset();
        } else if (v.length == 6 && v[0] == 0x02 && v[1] == (byte) 0xFF) {
            int last = u16(v, 2);
            if (!telinkStarted || telinkEnded || last != telinkNext - 1 || u16(v, 4) != (~last & 0xFFFF)) {
                error("Telink end " + hex(v) + " after " + telinkNext + " blocks");
                telinkError = true;
            }
            telinkEnded = true;
        } else if (v.length == 20) {
            if (!telinkStarted || telinkEnded || u16(v, 0) != telinkNext || u16(v, 18) != crc16(v, 18)) {
                error("Telink block " + hex(v) + ", expected index " + telinkNext);
                telinkError = true;
            }
            telinkData.write(v, 2, 16);
            telinkNext++;
        } else {
            error("Telink write " + hex(v));
            telinkError = true;
        }
    }

    private void onMxdCmd(byte[] v) {
        if (v.length >= 5 && v[0] == 0x01) {
            mxdSize = (int) le32(v, 1);
            mxdEnded = false;
            mxdError = false;
            mxdData.reset();
        } else if (v.length >= 1 && v[0] == 0x02) {
            mxdEnded = true;
        } else {
            error("MXD command " + hex(v));
            mxdError = true;
        }
    }

    private void onMxdData(byte[] v) {
        if (mxdSize < 0 || mxdEnded || v.length == 0 || v.length > 16 || mxdData.size() % 16 != 0) {
            error("MXD data " + hex(v) + " after " + mxdData.size() + " bytes");
            mxdError = true;
        }
        mxdData.write(v, 0, v.length);
    }

    private void onSuotaMemDev(Link l, byte[] v) {
        if (v.length < 4) return;
        long value = le32(v, 0);
        int memType = (int) (value >>> 24);
        if (memType == 0x12 || memType == 0x13) {
            suotaStarted = true;
            suotaCrcOk = false;
            suotaRebooted = false;
            suotaError = false;
            suotaBlock.reset();
            suotaStream.reset();
            suotaStatus(l, SUOTA_IMG_STARTED);
        } else if (memType == 0xFE) {
            byte[] stream = suotaStream.toByteArray();
            byte x = 0;
            for (int i = 0; i < stream.length - 1; i++) x ^= stream[i];
            suotaCrcOk = suotaStarted && stream.length > 1 && suotaBlock.size() == 0 && x == stream[stream.length - 1];
            if (suotaCrcOk) suotaStatus(l, SUOTA_CMP_OK);
            else error("SUOTA end: check failed over " + stream.length + " bytes");
        } else if (memType == 0xFD) {
            // A real SUOTA target reboots on this signal, which ends the connection. Here only
            // suotaRebooted is set and the link stays connected, so the app sees a disconnection
            // only if the run calls dropLink().
            suotaRebooted = true;
        }
    }

    private void onSuotaPatchLen(byte[] v) {
        if (v.length < 2) return;
        patchLen = u16(v, 0);
        if (suotaBlock.size() != 0) {
            error("SUOTA patch length changed inside a block");
            suotaError = true;
            suotaBlock.reset();
        }
    }

    private void onSuotaData(Link l, byte[] v) {
        if (!suotaStarted || patchLen == 0) {
            error("SUOTA data before start or patch length");
            suotaError = true;
            return;
        }
        suotaBlock.write(v, 0, v.length);
        if (suotaBlock.size() > patchLen) {
            error("SUOTA block longer than " + patchLen);
            suotaError = true;
        } else if (suotaBlock.size() == patchLen) {
            byte[] block = suotaBlock.toByteArray();
            suotaStream.write(block, 0, block.length);
            suotaBlock.reset();
            suotaStatus(l, SUOTA_CMP_OK);
        }
    }

    /******************************** bytes ********************************/

    /**
     * CRC-16/MODBUS: reflected polynomial 0xA001, initial value 0xFFFF.
     */
    static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private static ByteArrayOutputStream packet(int... bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : bytes) out.write(b);
        return out;
    }

    private static void put(ByteArrayOutputStream out, long value, int n) {
        for (int i = 0; i < n; i++) out.write((int) (value >> (8 * i)));
    }

    private static byte[] le(long value, int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        put(out, value, n);
        return out.toByteArray();
    }

    private static void putDateTime(ByteArrayOutputStream out, Calendar c) {
        out.write(c.get(Calendar.YEAR) - 2000);
        out.write(c.get(Calendar.MONTH) + 1);
        out.write(c.get(Calendar.DAY_OF_MONTH));
        out.write(c.get(Calendar.HOUR_OF_DAY));
        out.write(c.get(Calendar.MINUTE));
        out.write(c.get(Calendar.SECOND));
    }

    private static int u16(byte[] v, int at) {
        return (v[at] & 0xFF) | (v[at + 1] & 0xFF) << 8;
    }

    private static long le32(byte[] v, int at) {
        return (u16(v, at) | (long) u16(v, at + 2) << 16) & 0xFFFFFFFFL;
    }

    private static byte[] ascii(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] v) {
        StringBuilder sb = new StringBuilder();
        for (byte b : v) sb.append(String.format("%02X ", b & 0xFF));
        return sb.toString().trim();
    }

    private static void error(String message) {
        Log.e(TAG, message);
    }
}
