/*
 * Parses packets from the device for a step sync and a sleep sync, saves the decoded values as
 * StateModel and SleepTimeModel rows, and asks V3Message for the next request. Every packet first
 * cancels the pending resend in message and, if rawLog is open, is logged as hex. In the step flow
 * a 0x01 header sets baseTime, interval and recordCount, and 0x02 packets save records and request
 * further ranges until recordCount is reached, then request deletion. In the sleep flow startSync
 * resets dayIndex, a 0x01 day header sets baseTime and requests the day's first packet, 0x02
 * packets page through the day and then the days, and 0x04 saves daily totals and requests
 * deletion. year, month, day, baseTime and sleepMinute are shared between these handlers, so
 * packets must come in that order.
 */
package com.meltavik.service.nordic;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.meltavik.app.MyApplication;
import com.meltavik.model.SleepTimeModel;
import com.meltavik.model.StateModel;
import com.meltavik.service.BluetoothLeService;
import com.meltavik.utils.SPUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.litepal.crud.DataSupport;

public class ProtocolV3 {
    private static final String TAG = "ProtocolV3";
    /**
     * -8 as a signed byte is 0xF8; parseStepData drops any packet whose first byte differs.
     */
    public static final byte N116STEPS = -8; //协议头
    private static final boolean DEBUG = false;
    private int recordCount; /* 记录（同步）的次数 */
    private int dayCount;   /* 有记录的天数 */
    private  int num;       /* 同步总数 */
    /**
     * -1 after startSync means not yet set; parseSleepDay then copies the first dayCount it sees.
     */
    private int dayIndex;   /* 正在同步那天 */
    private  int year, month, day;      /* 典型的年月日时分秒 */
    private  int hour, minute, second;
    private  long interval;              /* 记录间隔（分钟）*/

    /**
     * Epoch milliseconds parsed from the latest header's date and time; step records and sleep
     * segments are placed at offsets from it.
     */
    private  long baseTime;
    /**
     * Milliseconds elapsed since baseTime within the current sleep day; parseSleepDay resets it
     * and each segment adds its minutes times 60000.
     */
    private long sleepMinute;
    /**
     * Moved one day forward per finished day, then moved back to the first day for the analysis
     * request.
     */
    private Calendar sleepCalendar;

    public static final int STATE_WALK = 1;
    public static final int STATE_RUN = 2;
    private int lastState = 4; // 上一个状态, 4为默认值

    /**
     * One request sender per parser; its resend timer is cancelled at the start of each parse
     * method.
     */
    V3Message message = new V3Message();

    public static final boolean SAVE_LOG = false;
    public static final boolean DELETE_LOG = true;
    /**
     * peekLog gets decoded lines and rawLog the hex of every packet in both directions; both stay
     * null until initLog opens them and are closed and cleared together.
     */
    PeekLog peekLog;
    PeekLog rawLog;

    SimpleDateFormat sdfPeek = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * data[1] picks the handler; the return value is true while more step packets are expected,
     * and an unknown sub-type returns false.
     */
    public boolean parseStepData(byte[] data) {
        message.cancelCallback();
        if(rawLog != null)
            rawLog.msgUpdate("R: " + byteToHex(data));
        // Checked after raw logging, so packets with another first byte are still recorded.
        if (data[0] != N116STEPS)
            return false;
        boolean continueSync = false;
        switch (data[1]) {
            case N116_SLEEP_AND_STEP_0X00://0x00:当前步数和状态
                continueSync = parseCurrentStep(data);
                break;
            case 0x01:
                continueSync = parseStepSynctime(data);
                break;
            case 0x02:
                continueSync = parseStepSyncData(data);
                break;
        }
        return continueSync;
    }

    /**
     * Dispatches on data[1] only; data[0] is not checked here. A delete reply and the 0x04 reply
     * end the sync (false), while 0x00 and unknown sub-types return true with no effect.
     */
    public boolean parseSleepData(byte[] data) {
        message.cancelCallback();
        if(rawLog != null)
            rawLog.msgUpdate("R: " + byteToHex(data));
        if (data[1] == N116_SLEEP_AND_STEP_ANALY_0X04) {
            return parseAnalySleep(data);
        } else if (data[1] == N116_SLEEP_AND_STEP_DELETE_0X03) {
            // The year byte is an offset from 2000; this branch only logs the deletion reply.
            int y = 2000 + data[2];
            int m = data[3];
            int d = data[4];
            int count = data[5];
            Log.d(TAG, String.format(Locale.ENGLISH, "delete: %04d-%02d-%02d count:%d", y, m, d, count));
            return false;
        } else if (data[1] == N116_SLEEP_AND_STEP_DATA_0X02) {
            return parseSleepState(data);
        } else if (data[1] == N116_SLEEP_AND_STEP_START_0X01) {
            return parseSleepDay(data);
        } else if (data[1] == N116_SLEEP_AND_STEP_0X00) {
            // These locals are read and not used.
            int year = 2000 + data[2];
            int month = data[3];
            int day = data[4];
            int count = data[5];
        }
        return true;
    }

    /**
     * Each entry is 5 bytes from offset 5: light minutes (2 bytes, low first), deep minutes (2
     * bytes, low first) and awake (1 byte). The year comes from the year field set by the sleep
     * flow, month and day from the packet, and each entry is dated one day after the one before.
     * It always returns false, which ends the sleep sync.
     */
    private boolean parseAnalySleep(byte[] data) {
        boolean bReturn = false;
        int m = data[2];
        int d = data[3];
        int count = data[4];

        // Only the date fields are set; the current time of day stays but is used nowhere.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, m-1);
        calendar.set(Calendar.DATE, d);

        MyApplication app = MyApplication.getInstance();
        String address = (String) SPUtils.get(app, "data_address", "");

        String json = "";
        // Stops at count or at the first entry that does not fit: entry 1 spans bytes 10 to 14, so
        // it is read only when 14 < data.length.
        for(int i=0;i<count && 9+5*i < data.length;i++) {
            int light = ((data[6+5*i]&0xFF)<<8)|(data[5+5*i]&0xFF);
            int deep = ((data[8+5*i]&0xFF)<<8)|(data[7+5*i]&0xFF);
            int awake = data[9+5*i]&0xFF;

            SleepTimeModel sleepTimeModel = new SleepTimeModel();
            sleepTimeModel.setAddress(address);
            sleepTimeModel.setDeep(deep);
            sleepTimeModel.setLight(light);
            sleepTimeModel.setAwake(awake);
            sleepTimeModel.setRecv_date(String.format(Locale.CHINA,"%04d-%02d-%02d",calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DATE)));
            sleepTimeModel.save();

            String msg = (String.format(Locale.ENGLISH, "%04d-%02d-%02d deep: %d light: %d awake: %d ",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH)+1,
                    calendar.get(Calendar.DATE),
                    deep, light, awake));
            json+=msg;
            if(peekLog != null)
                peekLog.msgUpdate(msg);

            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // rawLog is closed only inside this check; initLog opens both logs together, so they stay
        // paired.
        if(peekLog != null) {
            peekLog.stop();
            peekLog = null;
            rawLog.stop();
            rawLog = null;
        }
        // Uses the year, month and day fields, which the last 0x02 packet rewound to the first
        // synced day, rather than m and d from this packet.
        BluetoothLeService.deleteN116Sleep(year-2000, month, day);
        return bReturn;
    }

    /**
     * Header bytes 2 to 4 give packetCount, packetSn and the entry count; each 3-byte entry from
     * offset 5 is a state byte and a 2-byte minute count, low byte first. Each entry is saved at
     * baseTime plus sleepMinute and then pushes sleepMinute forward. It always returns true.
     */
    private boolean parseSleepState(byte[] data) {
        boolean bReturn = true;
        String address = (String) SPUtils.get(MyApplication.getContext(), "data_address", "");

        int packetCount = data[2];
        int packetSn = data[3];
        int count = data[4];
        for (int i = 0; i < count && 7 + i * 3 < data.length; i++) {
            // The top bit is masked off before the range check; the log line still shows the full
            // byte.
            int num = data[5 + i * 3] & 0x7F;
            if (num > 5) { // 异常数据
                num = 4;
            }

            // Bytes 0x2C then 0x01 give 0x012C = 300 minutes, which moves sleepMinute on by
            // 18,000,000 ms.
            int mins = ((data[7 + i * 3]&0xFF)<<8)|(data[6 + i * 3]&0xFF);

            StateModel s = new StateModel();
            s.setAddress(address);
            s.setIsSync(1);
            s.setIsCurrent(0);
            s.setBaseTime(baseTime);
            s.setRecvTime(baseTime + sleepMinute);
            s.setState(num);
            s.setMins(mins);
            s.save();

            lastState = s.getState();
            String msg = (String.format(Locale.ENGLISH, "%s {%02X, %5d}",
                    sdfPeek.format(new Date(baseTime + sleepMinute)),
                    data[5 + i * 3] & 0xFF, mins));
            sleepMinute += mins * 60 * 1000L;

            if(peekLog != null)
                peekLog.msgUpdate(msg);
        }
        // With packetSn 0, count 5 and packetCount 12, next is 5 and packet 5 of the same day is
        // requested.
        int next = packetSn + count;
        // Requests the next packet of the same day while next < packetCount.
        if (next < packetCount) {
            message.syncSleep(year -2000, month, day, next);
        } else {

            // dayCount comes from the latest day header. With dayIndex 3 and dayCount 3 this asks
            // startSync for index 1; dayCount 2 gives index 2; dayCount 1 takes the else branch.
            if (dayCount > 1) {
                sleepCalendar.add(Calendar.DAY_OF_MONTH, 1);
                year = sleepCalendar.get(Calendar.YEAR);
                month = sleepCalendar.get(Calendar.MONTH) + 1;
                day = sleepCalendar.get(Calendar.DAY_OF_MONTH);
                message.startSync(dayIndex - dayCount + 1);
            } else {
                // Moves back dayIndex - 1 days, e.g. two days when dayIndex is 3, so after one
                // forward step per earlier day the calendar lands on the first synced day.
                sleepCalendar.add(Calendar.DAY_OF_MONTH, -dayIndex + 1);
                year = sleepCalendar.get(Calendar.YEAR);
                month = sleepCalendar.get(Calendar.MONTH) + 1;
                day = sleepCalendar.get(Calendar.DAY_OF_MONTH);
                message.analySleep(year-2000, month, day);
            }

            // Adds a zero-minute state 4 row at the day's end time unless the last saved state was
            // already 4; lastState carries over between days.
            if(lastState != 4) {
                StateModel s = new StateModel();
                s.setAddress(address);
                s.setIsSync(1);
                s.setIsCurrent(0);
                s.setBaseTime(baseTime);
                s.setRecvTime(baseTime + sleepMinute);
                s.setState(4);
                s.setMins(0);
                s.save();
            }
        }
        return bReturn;
    }

    /**
     * Bytes 2 to 9 give num, year offset, month, day, hour, minute, dayCount and recordCount. It
     * returns true and requests packet 0 only when recordCount is not zero; otherwise it closes
     * the logs and ends the sync.
     */
    private boolean parseSleepDay(byte[] data) {
        boolean bReturn = false;
        num = data[2];
        year = data[3] + 2000;
        month = data[4];
        day = data[5];
        hour = data[6];
        minute = data[7];

        dayCount = data[8];
        recordCount = data[9];
        sleepMinute = 0;
        // Only the first day header after startSync sets dayIndex; later headers leave it alone.
        if (dayIndex == -1)
            dayIndex = dayCount;

        try {
            // If parsing fails, baseTime keeps its previous value.
            baseTime = sdfPeek.parse(String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, 0)).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String msg = (String.format(Locale.ENGLISH, "sleep data start with: %04d-%02d-%02d %02d:%02d:%02d days: %d",
                year, month, day, hour, minute, 0, dayCount));

        if(peekLog != null)
            peekLog.msgUpdate(msg);

        // A new calendar on each day header; the time-of-day fields keep the current time.
        this.sleepCalendar = Calendar.getInstance();
        sleepCalendar.set(Calendar.YEAR, year);
        sleepCalendar.set(Calendar.MONTH, month - 1);
        sleepCalendar.set(Calendar.DATE, day);

        Log.d(TAG, msg);
        if (recordCount != 0) {
            message.syncSleep(year-2000, month, day, 0);
            bReturn = true;
        } else {
            if (peekLog != null) {
                peekLog.stop();
                peekLog = null;
                rawLog.stop();
                rawLog = null;
            }
        }
        return bReturn;
    }

    private boolean parseCurrentStep(byte[] data) {
        boolean bReturn = true;
        Log.d(TAG, "praseCurrentStep");
        int activityState = data[2];
        // Bytes 0x10 0x27 0x00 0x00 give 0x2710 = 10000 steps; a top byte of 0x80 or more makes
        // the int negative.
        int totalSteps = (data[3]&0xFF) | ((data[4]&0xFF)<<8) | ((data[5]&0xFF)<<16) | ((data[6]&0xFF)<<24); //step low byte first
        int calories = (data[7]&0xFF) | ((data[8]&0xFF)<<8) | ((data[9]&0xFF)<<16); //cal low byte first

        String address = (String) SPUtils.get(MyApplication.getContext(), "data_address", "");
        StateModel s = new StateModel();
        s.setRecvTime(System.currentTimeMillis());
        s.setState(activityState);
        s.setSteps(totalSteps);
        s.setAddress(address);
        s.save();

        // Receivers get the new state and total step count; calories are only logged.
        Intent intent = new Intent("com.gj.meltavik.ACTION_ACTION_CHANGED");
        intent.putExtra("state", activityState);
        intent.putExtra("steps", totalSteps);
        MyApplication.getContext().sendBroadcast(intent);

        Log.d(TAG, "state: " + activityState + " steps: " + totalSteps + " kcal: " + calories);
        if(peekLog != null)
            peekLog.msgUpdate("state: " + activityState + " steps: " + totalSteps + " kcal: " + calories);
        return bReturn;
    }

    /**
     * Bytes 2 to 7 set the base date and time, byte 8 the record interval in minutes, and bytes 9
     * and 10 recordCount, low byte first, so 0x20 0x01 gives 288. It requests record 0 and returns
     * true only when recordCount is not zero.
     */
    public boolean parseStepSynctime(byte[] data) {
        boolean bReturn = true;
        Log.d(TAG, "parseSynctime");
        year = 2000 + data[2];
        month = data[3];
        day = data[4];
        hour = data[5];
        minute = data[6];
        second = data[7];

        interval = data[8];
        recordCount = (data[9]&0xFF) | ((data[10]&0xFF)<<8);
        String msg = String.format(Locale.ENGLISH, "baseTime %04d-%02d-%02d %02d:%02d:%02d interval: %d count: %d", year, month, day, hour, minute, second,
                interval, recordCount);
        Log.d(TAG, msg);

        try {
            baseTime = sdfPeek.parse(String.format(Locale.ENGLISH, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second)).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(peekLog != null)
            peekLog.msgUpdate(msg);

        if (recordCount != 0) {
            message.syncStep(0);
            bReturn = true;
        } else {
            bReturn = false;
        }
        return bReturn;
    }

    public boolean parseStepSyncData(byte[] data) {
        boolean bReturn = true;
        // The high byte is masked with 0xFF00 after shifting so a negative byte does not spread
        // sign bits: 0x10 then 0x01 give 272.
        int start = (data[2]&0xFF) | ((data[3]<<8)&0xFF00);
        int number = data[4]&0xFF;
        Log.d(TAG, "parseSyncData() start: " + start + " count: " + number);

        if(peekLog != null)
            peekLog.msgUpdate("parseSyncData() start: " + start + " count: " + number);

        // Sized by number even when the packet holds fewer entries; unread slots stay 0 and are
        // not saved.
        int[] array = new int[number];

        for (int i = 0; i < number && 7 + 3 * i < data.length; i++) {
            int pos = 5 + 3 * i;
            array[i] = (0xFF & data[pos]);
            array[i] |= (0xFF & data[pos + 1]) << 8;
            array[i] |= (0xFF & data[pos + 2]) << 16;

            StateModel s = new StateModel();
            s.setBaseTime(baseTime);
            // interval is long, so this is long arithmetic: with interval 15, start 4 and i 1 the
            // record lands 75 minutes (4,500,000 ms) after baseTime, and mins is 75.
            s.setRecvTime(baseTime + start * interval * 60 * 1000 + i * interval * 60 * 1000);
            s.setIsCurrent(0);
            s.setIsSync(1);
            // Uses the connected address, while the other handlers read the stored "data_address".
            s.setAddress(BluetoothLeService.getConnectedAddress());
            s.setMins((start + i) * (int) interval);
            s.setState(STATE_WALK);
            s.setSteps(array[i]);
            s.save();

            Log.d(TAG, sdfPeek.format(new Date(s.getRecvTime())) + " steps: " + array[i]);
            if(peekLog != null)
                peekLog.msgUpdate(sdfPeek.format(new Date(s.getRecvTime())) + " steps: " + array[i]);
        }
        // 继续同步
        int next = start + number;
        // With recordCount 288, start 280 and number 8, next is 288, so deletion is requested and
        // the sync ends.
        if (next >= recordCount) {
            message.deleteStep();
            bReturn = false;
        } else {
            message.syncStep(next);
            bReturn = true;
        }
        return bReturn;
    }

    /**
     * On API 23 and above it needs WRITE_EXTERNAL_STORAGE and otherwise returns with any open logs
     * untouched. It closes open logs first, then opens timestamped _Sleep.txt and _Raw.txt files
     * in the MS Log folder.
     */
    private void initLog() {
        Log.d(TAG, "initLog()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (MyApplication.getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "log error permission ");
                return;
            }
        }
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault());
        String time = sdfTime.format(new Date());
        String name = time.concat("_Sleep.txt");

        String path = Environment.getExternalStorageDirectory() + "/MS Log/";
        if (!(new File(path)).exists())
            mkDir();

        if (peekLog != null) {
            peekLog.stop();
            peekLog = null;
        }

        if (rawLog != null) {
            rawLog.stop();
            rawLog = null;
        }

        peekLog = new PeekLog(path + name);
        rawLog = new PeekLog(path + time.concat("_Raw.txt"));

        String address = (String) SPUtils.get(MyApplication.getContext(), "data_address", "");
        rawLog.msgUpdate("device address: " + address);
        // A ruler of byte indices spaced to line up with byteToHex's three characters per byte
        // after the "R: " or "S: " prefix.
        rawLog.msgUpdate("   00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15 16 17 18 19");

        peekLog.msgUpdate("device address: " + address);

    }

    private void mkDir() {
        File file = new File(logPath());
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    private String logPath() {
        return Environment.getExternalStorageDirectory().toString() + "/MS Log/";
    }

    /***
     * 保存log
     */
    private void saveLog() {
        // Writes N116_Sleep.txt only when it does not exist yet, with the saved rows of state 3 or
        // higher, oldest first, and closes the log again.
        String PATH_EX = logPath();
        File file = new File(PATH_EX);
        if (!file.exists()) {
            mkDir();
        }

        String filename = "N116_Sleep.txt";

        String path = PATH_EX + filename;

        file = new File(path);
        if (file.exists()) {
            return;
        }

        peekLog = new PeekLog(path);

        Calendar calendar = Calendar.getInstance();
        // Moves to today's midnight; the millisecond field is left unchanged.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // Two days is 172,800,000 ms, which still fits in int, so the window runs from two days
        // before midnight to two days after.
        List<StateModel> list = DataSupport
                .where("recvTime BETWEEN " + (calendar.getTimeInMillis() - 1000 * 3600 * 24 * 2) + " AND " + (calendar.getTimeInMillis() + 1000 * 3600 * 24 * 2) + "  AND (State >=3)")
                .order("recvTime ASC").find(StateModel.class);
        for (int i = 0; i < list.size(); i++) {
            StateModel s = list.get(i);
            String msg = (String.format(Locale.ENGLISH, "%s {% 5d, % 5d}", sdfPeek.format(new Date(s.getRecvTime())), s.getState(), s.getMins()));
            peekLog.msgUpdate(msg);
        }
        peekLog.stop();
        peekLog = null;
    }

    /**
     * Two uppercase hex digits and a space per byte: {-8, 1} becomes "F8 01 ".
     */
    private String byteToHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            sb.append(String.format("%02X ", data[i]));
        }
        return sb.toString();
    }

    /**
     * Spaces are removed and each pair is decoded as a hex int; byteValue wraps "F8" (248) to -8.
     * An odd last character is dropped.
     */
    private byte[] HexToByte(String str) {
        str = str.replace(" ", "");
        byte buf[] = new byte[str.length() / 2];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = Integer.decode("0x" + str.substring(i * 2, i * 2 + 1) + str.substring(i * 2 + 1, i * 2 + 2)).byteValue();
        }
        return buf;
    }

    /**
     * Each line is turned into bytes with HexToByte and passed to parseSleepData in order, so it
     * changes the same shared state as real packets.
     */
    private void testData() {
        String[] s = {"F8 01 14 0B 0A 09 0F 15 0F 01 00 00 00 00 00 00 00 00 00 00",
                "F8 02 00 00 01 EF 06 00 00 00 00 00 00 00 00 00 00 00 00 00",
                "F9 01 00 14 0B 0A 09 1C 00 00 00 00 00 00 00 00 00 00 00 00"};
        for(int i=0;i<s.length;i++) {
            byte[] data = HexToByte(s[i]);
            parseSleepData(data);
        }
        Log.e(TAG, "aa");
    }

    /**
     * Only records the outgoing bytes with an "S: " prefix when rawLog is open; nothing is sent
     * here.
     */
    public void sendMsg(byte[] data) {
        if(rawLog != null)
            rawLog.msgUpdate("S: " + byteToHex(data));
    }

    public void startSync(int i) {
        // Reset when a sleep sync starts, so its first day start packet takes dayIndex from its own
        // day count.
        dayIndex = -1;
        // V3Message sends the request and arms its resend timer.
        message.startSync(i);
    }

    /*****************************************************************************
     **************************Protocol V3.0 常量********************************
     *****************************************************************************/
    private static final int N116_SLEEP_AND_STEP_0X00 = 0x00;//Active recording state
    private static final int N116_SLEEP_AND_STEP_START_0X01 = 0x01;//Start sleep synchronization
    private static final int N116_SLEEP_AND_STEP_DATA_0X02 = 0x02;//Sleep data
    private static final int N116_SLEEP_AND_STEP_DELETE_0X03 = 0x03;//Delete sleep
    private static final int N116_SLEEP_AND_STEP_ANALY_0X04 = 0x04;//Sleep analysis
}
