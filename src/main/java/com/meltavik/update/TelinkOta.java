package com.meltavik.update;

/**
 * The Telink firmware image cut into OTA blocks: index(2) + 16 data bytes (0xFF padded) +
 * CRC-16 (2), little-endian. The start command is 01 FF; the end command 02 FF carries the last
 * index and its complement.
 */
public class TelinkOta {
    public static final int BLOCK_DATA = 16;
    private static byte[] bytes = new byte[0];
    private static int currentCount = 0;

    public static void setFile(byte[] data) {
        bytes = data == null ? new byte[0] : data;
        currentCount = 0;
    }

    public static void close() {
        bytes = new byte[0];
        currentCount = 0;
    }

    public static int getBytesCount() {
        return bytes.length;
    }

    public static int getBlockCount() {
        return (bytes.length + BLOCK_DATA - 1) / BLOCK_DATA;
    }

    public static int getCurrentCount() {
        return currentCount;
    }

    public static void currentCountPlus() {
        currentCount++;
    }

    public static byte[] getBlock(int index) {
        byte[] block = new byte[BLOCK_DATA + 4];
        block[0] = (byte) index;
        block[1] = (byte) (index >> 8);
        for (int i = 0; i < BLOCK_DATA; i++) {
            int pos = index * BLOCK_DATA + i;
            block[2 + i] = pos < bytes.length ? bytes[pos] : (byte) 0xFF;
        }
        int crc = crc16(block, BLOCK_DATA + 2);
        block[BLOCK_DATA + 2] = (byte) crc;
        block[BLOCK_DATA + 3] = (byte) (crc >> 8);
        return block;
    }

    public static byte[] getEndCmd() {
        int last = getBlockCount() - 1;
        return new byte[]{0x02, (byte) 0xFF, (byte) last, (byte) (last >> 8), (byte) ~last, (byte) (~last >> 8)};
    }

    /**
     * CRC-16/MODBUS (reflected 0xA001, initial 0xFFFF) of the first len bytes.
     */
    public static int crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc & 0xFFFF;
    }
}
