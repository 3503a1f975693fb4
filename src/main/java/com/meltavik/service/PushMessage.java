package com.meltavik.service;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.meltavik.app.MyApplication;
import com.meltavik.service.nordic.MusicManager;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds state for one outgoing push: its type, its size, a count, and a list of byte arrays.
 * The text is cut into parts of PART_SIZE bytes of UTF-8, each sent as F6 type index total part;
 * the band acknowledges each part and pushNext then sends the next one.
 */
public class PushMessage {
    public static final int PART_SIZE = 15;
    public static final int TYPE_INCOMING = 1;
    public static final int TYPE_CALENDAR = 32;
    public static final int TYPE_MUSIC = 48;

    private int pushType;
    private int pushSize = 0;
    private int pushCount = 0;
    private List<byte[]> pushList = new ArrayList<>();

    /**
     * Clears every queued byte array. pushType becomes -1, and pushSize and pushCount return to 0.
     */
    private void resetPush(){
        pushList.clear();
        pushType = -1;
        pushSize = 0;
        pushCount = 0;
    }

    public void pushIncoming(String name){
        pushMessage(name, TYPE_INCOMING);
    }

    /**
     * Sends the part after the one the band just acknowledged; after the last part the push ends.
     */
    public void pushNext(){
        if (pushType == -1 || pushList.isEmpty()) return;
        pushCount++;
        if (pushCount < pushSize) {
            BluetoothLeService.write(pushList.get(pushCount));
        } else {
            resetPush();
        }
    }

    /**
     * Replaces any push in progress. An empty or null body still sends one empty part.
     */
    public void pushMessage(String body, int type){
        resetPush();
        byte[] text = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        pushType = type;
        pushSize = Math.max(1, (text.length + PART_SIZE - 1) / PART_SIZE);
        for (int i = 0; i < pushSize; i++) {
            int len = Math.min(PART_SIZE, text.length - i * PART_SIZE);
            byte[] packet = new byte[4 + Math.max(0, len)];
            packet[0] = BluetoothLeService.HEAD_PUSH;
            packet[1] = (byte) type;
            packet[2] = (byte) i;
            packet[3] = (byte) pushSize;
            if (len > 0) System.arraycopy(text, i * PART_SIZE, packet, 4, len);
            pushList.add(packet);
        }
        BluetoothLeService.write(pushList.get(0));
    }

    /**
     * Pushes the calendar events that start within the next 24 hours, one "HH:mm title" line each.
     */
    public void pushCalendar(){
        Context context = MyApplication.getContext();
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
            return;
        long now = System.currentTimeMillis();
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, now);
        ContentUris.appendId(builder, now + 24 * 3600 * 1000L);
        StringBuilder text = new StringBuilder();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        try (Cursor cursor = context.getContentResolver().query(builder.build(),
                new String[]{CalendarContract.Instances.BEGIN, CalendarContract.Instances.TITLE},
                null, null, CalendarContract.Instances.BEGIN + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                if (text.length() > 0) text.append('\n');
                text.append(sdf.format(new Date(cursor.getLong(0)))).append(' ').append(cursor.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (text.length() > 0) pushMessage(text.toString(), TYPE_CALENDAR);
    }

    public void pushMusic(){
        if (MusicManager.getSong() != null) pushMessage(MusicManager.getSong(), TYPE_MUSIC);
    }


}
