/*
 * Holds one process-wide set of PixArt OTA settings and the firmware image bytes, and derives
 * values from them. Callers reach it through getInstance and fill it with setters before reading
 * it back. The getters turn short UUID strings into full 128-bit UUIDs, trim or default the file
 * version, and compute a 16-bit additive checksum of the image. No field is synchronized, so
 * concurrent setters and getters can interleave.
 */
package com.meltavik.service.pixart;

import android.util.Log;

import java.util.UUID;

public class PxiBleOTAhelper {
    /**
     * Created eagerly when the class loads, and the private constructor keeps this the only
     * instance.
     */
    private static final PxiBleOTAhelper ourInstance = new PxiBleOTAhelper();
    private final String TAG = "PxiBleOTAhelper";
    private int writeDelay;
    private int writeCheckDelay;
    private boolean isEnableFilterDev;
    private String otaDeviceName;
    private int otaTarget;
    private String otaServiceUUID;

    private boolean isEnableVersion;
    private String otaCharacteristicUUID;
    private int payloadSize;
    private byte[] sourceFile;
    private String otaFileVersion;

    private PxiBleOTAhelper() {
    }

    public void setWriteDelay(int writeDelay){
        this.writeDelay = writeDelay;
    }

    public int getWriteDelay(){
        return writeDelay;
    }

    public void setEnableFilterDev(boolean isEnableFilterDev) {
        this.isEnableFilterDev = isEnableFilterDev;
    }

    public boolean isEnableFilterDev(){
        return isEnableFilterDev;
    }

    public void setOtaDeviceName(String otaDeviceName) {
        this.otaDeviceName = otaDeviceName;
    }

    public String getOtaDeviceName(){
        return otaDeviceName;
    }

    public void setWriteCheckDelay(int writeCheckDelay) {
        this.writeCheckDelay = writeCheckDelay;
    }

    public int getWriteCheckDelay(){
        return writeCheckDelay;
    }

    public void setOtaServiceUUID(String otaServiceUUID) {
        this.otaServiceUUID = otaServiceUUID;
    }

    public void setOtaTarget(int otaTarget) {
        this.otaTarget = otaTarget;
    }

    public int getOtaTarget(){
        return otaTarget;
    }

    public boolean isEnableVersionCheck(){return isEnableVersion;}

    public void setEnableVersionCheck(boolean isEnable){isEnableVersion = isEnable;}

    public void setOtaFileVersion(String otaFileVersion){this.otaFileVersion = otaFileVersion;}

    /**
     * A null version becomes "A.N.D". One longer than 10 characters is cut to its first 10. The
     * result is stored back into the field.
     */
    public String getOtaFileVersion(){if (null == otaFileVersion) otaFileVersion = "A.N.D"; else if (otaFileVersion.length() > 10) otaFileVersion = otaFileVersion.substring(0,10); return otaFileVersion; }

    public void setOtaCharacteristicUUID(String otaCharacteristicUUID) {
        this.otaCharacteristicUUID = otaCharacteristicUUID;
    }

    public void setPayloadSize(int payloadSize) {
        this.payloadSize = payloadSize;
    }

    public int getPayloadSize(){
        return payloadSize;
    }

    /**
     * Pads the short string onto the Bluetooth base UUID, e.g. "fff0" becomes
     * "0000fff0-0000-1000-8000-00805f9b34fb", then parses it.
     */
    public UUID getOTA128bitCharacteristicUUID() {
        return UUID.fromString(Util.getUUID(otaCharacteristicUUID));
    }
    public UUID getOTA128bitServiceUUID() {
        return UUID.fromString(Util.getUUID(otaServiceUUID));
    }
    public void setSourceFile(byte[] data) {
        sourceFile = data;
    }

    public byte[] getSourceFile() {
        return sourceFile;
    }

    /**
     * Reads the array length directly, so calling this before setSourceFile throws
     * NullPointerException.
     */
    public int getSourceFileSize() {
        return sourceFile.length;
    }

    /**
     * Adds every byte as an unsigned 0..255 value and masks to 16 bits after each addition. For
     * example, a running sum of 65535 plus a byte 0x03 gives 65538 & 0xFFFF = 2. An empty image
     * yields 0.
     */
    public int getSourceFileCRC() {
        int crc = 0;
        for (int i = 0; i < sourceFile.length; i ++) {
            int c = sourceFile[i] & 0xff;
            crc += c;
            crc = crc & 0xffff;
        }
        Log.d(TAG, "CRC ==>" + crc);
        return crc;
    }

    public static PxiBleOTAhelper getInstance() {
        return ourInstance;
    }
}
