/*
 * Holds the single GATT link to the band in static fields shared by static helpers and the running
 * service instance. connect opens the link. When it comes up, services are discovered, the OTA
 * kind is noted and band notifications are switched on. When that descriptor write is confirmed,
 * the state becomes connected and F7 01 asks for device info; its answer starts the step and sleep
 * sync. Band writes go through a first-in first-out queue, and each confirmed write releases the
 * next. Notifications are dispatched by header byte, and app broadcasts become settings packets
 * while connected. It also relays the Telink, MXD and Dialog OTA writes and callbacks.
 */
package com.meltavik.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.meltavik.activity.FindPhoneActivity;
import com.meltavik.constant.Constant;
import com.meltavik.model.StateModel;
import com.meltavik.receiver.AlarmClockReceiver;
import com.meltavik.receiver.YohoPhoneListener;
import com.meltavik.service.dialog.SuotaBLE;
import com.meltavik.service.dialog.SuotaConstant;
import com.meltavik.service.dialog.SuotaManager;
import com.meltavik.service.nordic.CallReject;
import com.meltavik.service.nordic.MusicManager;
import com.meltavik.service.nordic.ProtocolV3;
import com.meltavik.utils.SPUtils;
import com.meltavik.utils.TextUtils;

import org.litepal.crud.DataSupport;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The link to the band. Packets (first byte is the header; values little-endian; year = 2000 + byte):
 * <pre>
 * F8 steps:  app F8 00 -> band F8 00 state steps(4) kcal(3)   (also sent by the band on its own)
 *            app F8 01 -> band F8 01 yy mm dd hh mi ss interval count(2)
 *            app F8 02 start(2) -> band F8 02 start(2) n steps(3)*n
 *            app F8 03 -> band F8 03
 * F9 sleep:  app F9 01 n -> band F9 01 n yy mm dd hh mi dayCount recordCount
 *            app F9 02 yy mm dd n -> band F9 02 packetCount packetSn count (state mins(2))*count
 *            app F9 04 yy mm dd -> band F9 04 mm dd count (light(2) deep(2) awake(1))*count
 *            app F9 03 yy mm dd -> band F9 03 yy mm dd count
 * F7 settings: 01 device info (band: F7 01 battery status flags(2) version), 02 on minutes long sit,
 *            03 on lift to view, 04 reset, 05 height weight metric profile, 06 days duration yy mm dd
 *            menstrual, 07 action d1..d4 password (band: F7 07 action ok), 08 alarm ring,
 *            0A heart rate (band: F7 0A bpm), 0B blood pressure (band: F7 0B sys dia), 0C temp code weather
 * F6 pushes: F6 type index total part(15 bytes of UTF-8); the band answers F6 type index per part
 * F5 band commands: 01 find phone, 02 b music control, 03 code call control
 * </pre>
 * A sync: ACTION_START_SYNCING, F8 00, F8 01 ... until parseStepData returns false, then sleep from
 * ProtocolV3.startSync(0) until parseSleepData returns false, then ACTION_SYNC_END with "steps".
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BluetoothLeService";

    /**
     * Packets go out through BAND_WRITE and come back as notifications on BAND_NOTIFY, both under
     * BAND_SERVICE.
     */
    public static final UUID BAND_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID BAND_WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID BAND_NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard client characteristic configuration descriptor; enableNotify writes it to turn
     * notifications on.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Whether the TELINK, MXD or SUOTA service is present sets sOtaType at discovery.
     */
    public static final UUID TELINK_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    public static final UUID TELINK_OTA = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    public static final UUID MXD_SERVICE = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID MXD_CMD = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    public static final UUID MXD_DATA = UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb");

    /**
     * onChanged dispatches on this first byte of each notification.
     */
    public static final byte HEAD_PUSH = (byte) 0xF6;
    public static final byte HEAD_SET = (byte) 0xF7;
    public static final byte HEAD_STEP = (byte) 0xF8;
    public static final byte HEAD_SLEEP = (byte) 0xF9;
    public static final byte HEAD_CMD = (byte) 0xF5;

    /**
     * The app's notification broadcasts and the push type the band shows each as.
     */
    private static final Map<String, Integer> PUSH_TYPES = new HashMap<>();

    static {
        // A LINE notification broadcast, for example, is pushed as type 10. SMS (type 3) and the
        // call types are handled in the receiver's switch instead.
        PUSH_TYPES.put(Constant.ACTION_WECHAT_NOTIFICATION, 4);
        PUSH_TYPES.put(Constant.ACTION_QQ_NOTIFICATION, 5);
        PUSH_TYPES.put(Constant.ACTION_FACEBOOK_NOTIFICATION, 6);
        PUSH_TYPES.put(Constant.ACTION_FACEBOOK_MESSAGE_NOTIFICATION, 7);
        PUSH_TYPES.put(Constant.ACTION_TWITTER_NOTIFICATION, 8);
        PUSH_TYPES.put(Constant.ACTION_WHATSAPP_NOTIFICATION, 9);
        PUSH_TYPES.put(Constant.ACTION_LINE_NOTIFICATION, 10);
        PUSH_TYPES.put(Constant.ACTION_INSTAGRAM_NOTIFICATION, 11);
        PUSH_TYPES.put(Constant.ACTION_MAIL_NOTIFICATION, 12);
    }

    /**
     * syncState goes from idle to step in startSync, to sleep when the step data ends, and back to
     * idle when the sleep data ends; a disconnect sets it back to idle.
     */
    private static final int SYNC_IDLE = 0;
    private static final int SYNC_STEP = 1;
    private static final int SYNC_SLEEP = 2;

    /**
     * 0 disconnected, 1 connecting, 2 connected (services found and notifications on).
     */
    public static int sConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * OTA model found at service discovery: 1 Telink, 2 MXD, 5 Dialog SUOTA, 0 none.
     */
    public static int sOtaType = 0;
    /**
     * Number of 16-byte chunks in mxdBinBuf; mxdIndex is the next chunk to send.
     */
    public static int mxdBinCnt = 0;
    public static byte[] mxdBinBuf;
    private static int mxdIndex;

    /**
     * Set in onCreate and cleared in onDestroy. Without it adapter() returns null, so connect does
     * nothing and getBoundDevices returns an empty set.
     */
    private static BluetoothLeService sService;
    private static BluetoothGatt sGatt;
    private static String sAddress;
    /**
     * Also the lock for writing; every read or change of either happens inside synchronized
     * (writeQueue).
     */
    private static final LinkedList<byte[]> writeQueue = new LinkedList<>();
    private static boolean writing = false;
    private static HRInterface hrInterface;
    private static BPInterface bpInterface;

    private final ProtocolV3 protocolV3 = new ProtocolV3();
    private final PushMessage pushMessage = new PushMessage();
    /**
     * MXD chunks are posted here so that each next chunk is written after the current GATT
     * callback has returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int syncState = SYNC_IDLE;

    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;
        IntentFilter filter = new IntentFilter();
        // The receiver only sees actions added here: every PUSH_TYPES key plus the fixed list
        // below.
        for (String action : PUSH_TYPES.keySet()) filter.addAction(action);
        for (String action : new String[]{Constant.ACTION_RECV_SMS, Constant.ACTION_INCOMING_RINGING,
                Constant.ACTION_INCOMING_OFFHOOK, Constant.ACTION_INCOMING_IDLE, Constant.ACTION_SET_LONGSIT,
                Constant.ACTION_SET_DISPLAY, Constant.ACTION_RESET, Constant.ACTION_SET_PROFILE,
                Constant.ACTION_MENSTRUAL, Constant.ACTION_SET_PASSWORD, Constant.ACTION_SET_HEART_RATE_TEST,
                Constant.ACTION_SET_BLOOD_PRESSURE_TEST, AlarmClockReceiver.ALARM_ON}) {
            filter.addAction(action);
        }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        String address = (String) SPUtils.get(this, Constant.DEVICE_ADDRESS, "");
        // Reconnects to the last chosen band whenever the service is created.
        if (!address.isEmpty()) connect(address);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service after it is killed; onCreate then reconnects.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        // Runs while sService is still set, before the link and queue are cleared.
        disconnect();
        sService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static BluetoothAdapter adapter() {
        if (sService == null) return null;
        BluetoothManager manager = (BluetoothManager) sService.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Connects to the band at this address, dropping any current link.
     */
    public static void connect(String address) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || address == null) return;
        // Only one link at a time: the old one is closed and its queued packets are dropped first.
        disconnect();
        sAddress = address;
        // Stays connecting until the notify descriptor write is confirmed, not just until GATT
        // connects.
        sConnectionState = BluetoothProfile.STATE_CONNECTING;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // autoConnect false makes a direct connection attempt; the callbacks go to gattCallback.
        sGatt = device.connectGatt(sService, false, sService.gattCallback);
    }

    public static void disconnect() {
        if (sGatt != null) {
            sGatt.disconnect();
            sGatt.close();
            sGatt = null;
        }
        // Set directly here; the link is closed without waiting for a disconnect callback.
        sConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        synchronized (writeQueue) {
            writeQueue.clear();
            writing = false;
        }
    }

    public static boolean getConnectionState() {
        return sConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public static Set<BluetoothDevice> getBoundDevices() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || adapter.getBondedDevices() == null) return Collections.emptySet();
        return adapter.getBondedDevices();
    }

    public static BluetoothGatt getBluetoothGatt() {
        return sGatt;
    }

    public static String getConnectedAddress() {
        return sAddress;
    }

    public static void setHRInterface(HRInterface hr) {
        hrInterface = hr;
    }

    public static void setBPInterface(BPInterface bp) {
        bpInterface = bp;
    }

    /**
     * Steps of today's latest step record (state 1 or 2) of the band in data_address, 0 for none.
     */
    public static long getTodayLastSteps() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        String address = sService == null ? "" : (String) SPUtils.get(sService, Constant.DATA_ADDRESS, "");
        // Newest first; id DESC breaks ties between records with the same recvTime, so the last
        // stored one wins. Records hold running day totals, so records of 1200 and then 5400 give
        // 5400.
        List<StateModel> list = DataSupport.where("recvTime >= ? AND State < 3 AND address = ?",
                String.valueOf(calendar.getTimeInMillis()), address).order("recvTime DESC, id DESC").find(StateModel.class);
        return list.isEmpty() ? 0 : list.get(0).getSteps();
    }

    public static String getSMSName(String number) {
        if (number == null) return "";
        // A null number gives an empty name.
        return new YohoPhoneListener().getPeople(number);
    }

    public static void notifyPushMsg(int type, String text) {
        // Pushes are dropped while the band is not connected.
        if (sService != null && getConnectionState()) sService.pushMessage.pushMessage(text, type);
    }

    public static void sendWeather(int temperature, int code) {
        // temperature is sent as a signed byte, so -5 goes out as 0xFB.
        write(new byte[]{HEAD_SET, 0x0C, (byte) temperature, (byte) code});
    }

    /*************************** step and sleep requests (V3Message) ***************************/

    public static void syncN116CurrentStep() {
        write(new byte[]{HEAD_STEP, 0x00});
    }

    public static void syncN116Step(int start) {
        // start goes out little-endian: 300 becomes 2C 01.
        write(new byte[]{HEAD_STEP, 0x02, (byte) start, (byte) (start >> 8)});
    }

    public static void deleteN116Step() {
        write(new byte[]{HEAD_STEP, 0x03});
    }

    public static void startN116SleepSync(int num) {
        write(new byte[]{HEAD_SLEEP, 0x01, (byte) num});
    }

    public static void syncSleep(int y, int m, int d, int num) {
        write(new byte[]{HEAD_SLEEP, 0x02, (byte) y, (byte) m, (byte) d, (byte) num});
    }

    public static void deleteN116Sleep(int y, int m, int d) {
        write(new byte[]{HEAD_SLEEP, 0x03, (byte) y, (byte) m, (byte) d});
    }

    public static void analySleep(int y, int m, int d) {
        write(new byte[]{HEAD_SLEEP, 0x04, (byte) y, (byte) m, (byte) d});
    }

    /******************************** write queue ********************************/

    /**
     * Queues a packet for the band's write characteristic; one write is in flight at a time.
     */
    public static void write(byte[] data) {
        // Adding and checking writing under one lock means only one caller starts the chain; while
        // a write is in flight the packet waits for onCharacteristicWrite to call writeNext.
        synchronized (writeQueue) {
            writeQueue.add(data);
            if (writing) return;
        }
        writeNext();
    }

    private static void writeNext() {
        byte[] data;
        synchronized (writeQueue) {
            data = writeQueue.poll();
            // writing is true exactly while a polled packet is on its way; an empty queue clears
            // it, so the next write() starts sending directly.
            writing = data != null;
        }
        if (data == null) return;
        BluetoothGattCharacteristic c = characteristic(BAND_SERVICE, BAND_WRITE);
        // With no usable link the whole queue is dropped, not kept for a later connection.
        if (c == null || sConnectionState != BluetoothProfile.STATE_CONNECTED) {
            synchronized (writeQueue) {
                writeQueue.clear();
                writing = false;
            }
            return;
        }
        Log.d(TAG, "write " + TextUtils.bytes2HexString(data));
        c.setValue(data);
        // When the stack refuses the write, the flag is cleared so the next write() call restarts
        // the chain with the oldest queued packet.
        if (!sGatt.writeCharacteristic(c)) {
            synchronized (writeQueue) {
                writing = false;
            }
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID service, UUID uuid) {
        if (sGatt == null) return null;
        BluetoothGattService s = sGatt.getService(service);
        return s == null ? null : s.getCharacteristic(uuid);
    }

    private static boolean enableNotify(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        // Turning notifications on takes two steps: enable them locally, then write the
        // descriptor. The band's confirmation arrives in onDescriptorWrite.
        if (c == null || !gatt.setCharacteristicNotification(c, true)) return false;
        BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) return false;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    /********************************** OTA **********************************/

    /**
     * Telink OTA: writes one command or block on the Telink OTA characteristic, without response.
     */
    public static void writeOtaCharacteristic(byte[] data) {
        BluetoothGattCharacteristic c = characteristic(TELINK_SERVICE, TELINK_OTA);
        if (c == null) return;
        c.setValue(data);
        // Bypasses writeQueue; onCharacteristicWrite does not pass TELINK_OTA writes on to SUOTA.
        c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        sGatt.writeCharacteristic(c);
    }

    /**
     * MXD OTA: turns on the command characteristic's notifications; the upload starts once the
     * band has confirmed that.
     */
    public static void setMxdCmdCharNotify(BluetoothGatt gatt) {
        if (gatt == null || mxdBinBuf == null) return;
        // Rounds up: a 1000-byte image gives (1000 + 15) / 16 = 63 chunks, the last one 8 bytes.
        mxdBinCnt = (mxdBinBuf.length + 15) / 16;
        mxdIndex = 0;
        BluetoothGattService s = gatt.getService(MXD_SERVICE);
        if (s == null) return;
        // The confirmation reaches onDescriptorWrite's MXD_CMD branch, which sends the 0x01 size
        // command.
        enableNotify(gatt, s.getCharacteristic(MXD_CMD));
    }

    private void writeMxd(UUID uuid, byte[] data) {
        BluetoothGattCharacteristic c = characteristic(MXD_SERVICE, uuid);
        if (c == null) return;
        c.setValue(data);
        sGatt.writeCharacteristic(c);
    }

    private void writeMxdChunk() {
        // After the last chunk a single 0x02 command ends the upload.
        if (mxdIndex >= mxdBinCnt) {
            writeMxd(MXD_CMD, new byte[]{0x02});
            return;
        }
        int from = mxdIndex * 16;
        // Only the last chunk can be shorter than 16 bytes.
        byte[] chunk = new byte[Math.min(16, mxdBinBuf.length - from)];
        System.arraycopy(mxdBinBuf, from, chunk, 0, chunk.length);
        mxdIndex++;
        writeMxd(MXD_DATA, chunk);
    }

    private void onMxdWrite(BluetoothGattCharacteristic c) {
        // Each finished data write reports one chunk of progress and posts the next chunk.
        if (c.getUuid().equals(MXD_DATA)) {
            Intent intent = new Intent(Constant.ACTION_MXD_OTA_PROGRESS);
            intent.putExtra(Constant.MXD_PROGRESS_SIZE, 1);
            sendBroadcast(intent);
            handler.post(this::writeMxdChunk);
        } else if (c.getValue() != null && c.getValue().length > 1 && c.getValue()[0] == 0x01) {
            handler.post(this::writeMxdChunk);
        }
    }

    /******************************** GATT callback ********************************/

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Connected only at the GATT level; sConnectionState stays connecting until band
                // notifications are on.
                sGatt = gatt;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the sync stops, queued packets are dropped, and the stored
                // connection_state becomes 0.
                sConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                syncState = SYNC_IDLE;
                synchronized (writeQueue) {
                    writeQueue.clear();
                    writing = false;
                }
                SPUtils.put(BluetoothLeService.this, Constant.CONNECTION_STATE, 0);
                sendBroadcast(new Intent(Constant.ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Checked in this order, so a band with more than one of these services counts as
            // Telink first.
            if (gatt.getService(TELINK_SERVICE) != null) sOtaType = 1;
            else if (gatt.getService(MXD_SERVICE) != null) sOtaType = 2;
            else if (gatt.getService(SuotaConstant.SPOTA_SERVICE_UUID) != null) sOtaType = 5;
            else sOtaType = 0;
            BluetoothGattService s = gatt.getService(BAND_SERVICE);
            // Without the band service, or if notifications cannot be switched on, no descriptor
            // write follows and the state stays connecting.
            if (s == null || !enableNotify(gatt, s.getCharacteristic(BAND_NOTIFY))) {
                Log.e(TAG, "band service not found");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            // Confirms band notifications: the link counts as connected, and the F7 01 device info
            // request is sent, whose answer starts the sync.
            if (uuid.equals(BAND_NOTIFY)) {
                sConnectionState = BluetoothProfile.STATE_CONNECTED;
                SPUtils.put(BluetoothLeService.this, Constant.CONNECTION_STATE, 2);
                sendBroadcast(new Intent(Constant.ACTION_GATT_CONNECTED));
                write(new byte[]{HEAD_SET, 0x01});
            } else if (uuid.equals(MXD_CMD)) {
                sendBroadcast(new Intent(Constant.ACTION_MXD_OTA_SET_PROGRESS));
                int size = mxdBinBuf.length;
                // The image size goes out as four little-endian bytes; 1000 bytes becomes E8 03 00
                // 00.
                writeMxd(MXD_CMD, new byte[]{0x01, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24)});
            } else if (SuotaBLE.getInstance() != null) {
                SuotaBLE.getInstance().onDescriptorWrite(descriptor, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            UUID uuid = c.getUuid();
            if (uuid.equals(BAND_WRITE)) {
                // A finished band write releases the next queued packet.
                writeNext();
            } else if (uuid.equals(MXD_CMD) || uuid.equals(MXD_DATA)) {
                onMxdWrite(c);
            } else if (SuotaBLE.getInstance() != null && !uuid.equals(TELINK_OTA)) {
                SuotaBLE.getInstance().onWrite(c, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (SuotaBLE.getInstance() != null) SuotaBLE.getInstance().onRead(c);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (SuotaManager.getInstance() != null) {
                Message msg = new Message();
                msg.what = 3;
                msg.arg1 = 3;
                msg.arg2 = mtu;
                // The new MTU goes to SuotaManager's handler as arg2.
                SuotaManager.getInstance().getHandler().sendMessage(msg);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Covers the older callback form; on newer platforms the value arrives through the
            // overload below instead, so each notification reaches onChanged once.
            onChanged(c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            onChanged(c, value);
        }
    };

    private void onChanged(BluetoothGattCharacteristic c, byte[] data) {
        // Band packets are read at data[1] and beyond, so empty ones are dropped here and ones
        // shorter than two bytes below.
        if (data == null || data.length == 0) return;
        Log.d(TAG, "notify " + TextUtils.bytes2HexString(data));
        if (c.getUuid().equals(SuotaConstant.SPOTA_SERV_STATUS_UUID)) {
            if (SuotaBLE.getInstance() != null) SuotaBLE.getInstance().onChange(c);
            return;
        }
        if (!c.getUuid().equals(BAND_NOTIFY) || data.length < 2) return;
        switch (data[0]) {
            case HEAD_STEP:
                // Every step packet is parsed. The band's own F8 00 reports outside a sync only
                // store data, because syncState is not step.
                boolean moreSteps = protocolV3.parseStepData(data);
                if (syncState == SYNC_STEP) {
                    // Only the answer to F8 00 starts F8 01; other step answers that report more
                    // data write no further request here.
                    if (moreSteps && data[1] == 0x00) {
                        write(new byte[]{HEAD_STEP, 0x01});
                    } else if (!moreSteps) {
                        // When the step data ends, the sleep phase starts through ProtocolV3.
                        syncState = SYNC_SLEEP;
                        protocolV3.startSync(0);
                    }
                }
                break;
            case HEAD_SLEEP:
                boolean moreSleep = protocolV3.parseSleepData(data);
                if (syncState == SYNC_SLEEP && !moreSleep) {
                    syncState = SYNC_IDLE;
                    Intent end = new Intent(Constant.ACTION_SYNC_END);
                    // Read after the sync stored its records, so this is today's newest running
                    // total.
                    end.putExtra("steps", (int) getTodayLastSteps());
                    sendBroadcast(end);
                    // Sent only if the band's last device info reported calendar support.
                    if ((boolean) SPUtils.get(this, Constant.HAS_CALENDAR, false)) pushMessage.pushCalendar();
                }
                break;
            case HEAD_SET:
                onSetting(data);
                break;
            case HEAD_PUSH:
                // The band answers each pushed part, and the answer releases the next part.
                pushMessage.pushNext();
                break;
            case HEAD_CMD:
                onCommand(data);
                break;
        }
    }

    private void onSetting(byte[] data) {
        switch (data[1]) {
            case 0x01:
                if (data.length < 6) return;
                // Little-endian 16-bit flags, one bit per feature; bytes 21 00 turn on music and
                // heart rate and turn off the rest.
                int flags = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
                SPUtils.put(this, Constant.DEV_BATT_PERCENTAGE, data[2] & 0xFF);
                SPUtils.put(this, Constant.DEV_BATT_STATUS, data[3] & 0xFF);
                SPUtils.put(this, Constant.HAS_MUSIC, (flags & 0x01) != 0);
                SPUtils.put(this, Constant.HAS_MENSTRUAL, (flags & 0x02) != 0);
                SPUtils.put(this, Constant.HAS_PWD, (flags & 0x04) != 0);
                SPUtils.put(this, "has_weather", (flags & 0x08) != 0);
                SPUtils.put(this, Constant.HAS_CALENDAR, (flags & 0x10) != 0);
                SPUtils.put(this, Constant.HAS_HEARTRATE, (flags & 0x20) != 0);
                SPUtils.put(this, Constant.HAS_BP, (flags & 0x40) != 0);
                // The rest of the packet from byte 6 on is the version text.
                SPUtils.put(this, Constant.FIRMWARE_VERSION, new String(data, 6, data.length - 6).trim());
                Intent info = new Intent(Constant.ACTION_READ_FIRMWARE_VERSION);
                info.putExtra("steps", (int) getTodayLastSteps());
                sendBroadcast(info);
                // Device info is requested on each connect, so each connection starts one sync.
                startSync();
                break;
            case 0x07:
                if (data.length < 4) return;
                Intent report = new Intent(Constant.ACTION_PASSWORD_REPORT);
                report.putExtra(Constant.PWD_ACTION_TYPE, (int) data[2]);
                // Only a byte of exactly 1 counts as success.
                report.putExtra("success", data[3] == 1);
                sendBroadcast(report);
                break;
            case 0x0A:
                // Read as unsigned, so the value is 0 to 255.
                if (hrInterface != null && data.length > 2) hrInterface.reportHR(data[2] & 0xFF);
                break;
            case 0x0B:
                if (bpInterface != null && data.length > 3) bpInterface.reportBP(data[2] & 0xFF, data[3] & 0xFF);
                break;
        }
    }

    private void onCommand(byte[] data) {
        switch (data[1]) {
            case 0x01:
                Intent find = new Intent(this, FindPhoneActivity.class);
                // Starting an activity from a service context needs a new task.
                find.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(find);
                break;
            case 0x02:
                if (data.length > 2) MusicManager.controlMusic(data[2]);
                break;
            case 0x03:
                if (data.length > 2) new CallReject().call(data[2]);
                break;
        }
    }

    /**
     * Starts a step and sleep sync; the steps answers continue it in onChanged.
     */
    public void startSync() {
        // Set before the request so its answer is handled as part of the sync.
        syncState = SYNC_STEP;
        sendBroadcast(new Intent(Constant.ACTION_START_SYNCING));
        syncN116CurrentStep();
    }

    /*********************************** app broadcasts ***********************************/

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // While the band is not connected every broadcast is ignored; nothing is queued for
            // later.
            if (action == null || !getConnectionState()) return;
            Context c = BluetoothLeService.this;
            Integer pushType = PUSH_TYPES.get(action);
            if (pushType != null) {
                pushMessage.pushMessage(intent.getStringExtra(Constant.PUSH_CONTENT), pushType);
                return;
            }
            switch (action) {
                case Constant.ACTION_RECV_SMS:
                    if (intent.getBooleanExtra(Constant.HAS_CONTENT, false))
                        pushMessage.pushMessage(intent.getStringExtra(Constant.PUSH_CONTENT), 3);
                    break;
                case Constant.ACTION_INCOMING_RINGING:
                    pushMessage.pushIncoming(getSMSName(intent.getStringExtra(Constant.INCOMING_NUMBER)));
                    break;
                case Constant.ACTION_INCOMING_OFFHOOK:
                case Constant.ACTION_INCOMING_IDLE:
                    // Off-hook and idle both send type 2 with empty text.
                    pushMessage.pushMessage("", 2);
                    break;
                case Constant.ACTION_SET_LONGSIT:
                    // An extra in the broadcast wins over the stored long_sit setting.
                    boolean on = intent.getBooleanExtra(Constant.LONG_SIT, (boolean) SPUtils.get(c, Constant.LONG_SIT, false));
                    int minutes = (int) SPUtils.get(c, Constant.LONG_SIT_TIME, Constant.DEFAULT_LONG_SIT);
                    write(new byte[]{HEAD_SET, 0x02, (byte) (on ? 1 : 0), (byte) minutes});
                    break;
                case Constant.ACTION_SET_DISPLAY:
                    int lift = (int) SPUtils.get(c, Constant.DISPLAY_LIFT_TO_VIEW, 0);
                    write(new byte[]{HEAD_SET, 0x03, (byte) lift});
                    break;
                case Constant.ACTION_RESET:
                    write(new byte[]{HEAD_SET, 0x04});
                    break;
                case Constant.ACTION_SET_PROFILE:
                    int height = (int) SPUtils.get(c, Constant.USER_HEIGHT, Constant.DEFAULT_HEIGHT);
                    float weight = (float) SPUtils.get(c, Constant.USER_WEIGHT, (float) Constant.DEFAULT_WEIGHT);
                    boolean metric = Constant.UNIT_DIST_KM.equals(SPUtils.get(c, Constant.UNIT_DIST, Constant.UNIT_DIST_KM));
                    // Weight is rounded to whole kilograms, so 65.5 goes out as 66. The flag is 1
                    // when the distance unit is km.
                    write(new byte[]{HEAD_SET, 0x05, (byte) height, (byte) Math.round(weight), (byte) (metric ? 1 : 0)});
                    break;
                case Constant.ACTION_MENSTRUAL:
                    writeMenstrual(c);
                    break;
                case Constant.ACTION_SET_PASSWORD:
                    int pwdAction = intent.getIntExtra(Constant.PWD_ACTION_TYPE, Constant.PWD_ACTION_VERIFY);
                    String pwd = intent.getStringExtra(Constant.PASSWORD);
                    // Falls back to 0000 when nothing is stored.
                    if (pwd == null) pwd = (String) SPUtils.get(c, Constant.BAND_PASSWORD, "0000");
                    byte[] packet = {HEAD_SET, 0x07, (byte) pwdAction, 0, 0, 0, 0};
                    // Each character becomes its digit value, so 1234 goes out as 01 02 03 04; a
                    // shorter string leaves the remaining bytes 0.
                    for (int i = 0; i < 4 && i < pwd.length(); i++) packet[3 + i] = (byte) (pwd.charAt(i) - '0');
                    write(packet);
                    break;
                case Constant.ACTION_SET_HEART_RATE_TEST:
                    write(new byte[]{HEAD_SET, 0x0A});
                    break;
                case Constant.ACTION_SET_BLOOD_PRESSURE_TEST:
                    write(new byte[]{HEAD_SET, 0x0B});
                    break;
                case AlarmClockReceiver.ALARM_ON:
                    write(new byte[]{HEAD_SET, 0x08});
                    break;
            }
        }
    };

    /**
     * menstrual_set holds the last start date as yyyy-MM-dd; without one, today is sent.
     */
    private static void writeMenstrual(Context c) {
        int days = (int) SPUtils.get(c, Constant.MENSTRUAL_DAYS, Constant.MENSTRUAL_VALUE_DAYS);
        int duration = (int) SPUtils.get(c, Constant.MENSTRUAL_DURATION, Constant.MENSTRUAL_VALUE_DURATION);
        Calendar start = Calendar.getInstance();
        try {
            String date = (String) SPUtils.get(c, Constant.MENSTRUAL_SET, "");
            // An unreadable date is caught below and leaves today's date in start.
            if (!date.isEmpty()) start.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The year is sent as an offset from 2000, and the month gets 1 added because Calendar
        // months start at 0, so Calendar.MONTH 2 goes out as 3.
        write(new byte[]{HEAD_SET, 0x06, (byte) days, (byte) duration, (byte) (start.get(Calendar.YEAR) - 2000),
                (byte) (start.get(Calendar.MONTH) + 1), (byte) start.get(Calendar.DAY_OF_MONTH)});
    }
}
