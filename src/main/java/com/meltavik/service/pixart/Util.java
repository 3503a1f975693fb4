/*
 * Expands a short UUID string onto the Bluetooth base UUID, and masks a short down to its unsigned
 * low byte.
 */
package com.meltavik.service.pixart;

public class Util {

    static final String getUUID(String uuid) {
        return "0000" + uuid + "-0000-1000-8000-00805f9b34fb";
    }
    public static final short getUint8(short  b) {
        return (short)(b & 0xff);
    }

}
