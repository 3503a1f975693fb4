package com.meltavik.utils;

public class TextUtils {

    /**
     * Two uppercase hex digits per byte, e.g. {0x0A, -1} gives "0AFF"; null gives "".
     */
    public static String bytes2HexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) return "";
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
