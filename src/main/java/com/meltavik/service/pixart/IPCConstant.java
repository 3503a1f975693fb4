/*
 * Gathers the constants and shared mutable state of the PixArt BLE OTA flow in one class. It holds
 * string keys whose values equal their own names, status and failure texts for the UI, small
 * integer UI command codes, and byte codes for OTA commands and results. It also holds public
 * static fields for the "new flow" (MTU, object size, offsets, CRCs and notification flags). Any
 * code in the package can read and overwrite these fields with no locking, so they act as
 * process-wide state between the parts of one OTA run.
 */
package com.meltavik.service.pixart;

import android.os.Build;

public class IPCConstant {
    public static final String PXI_BLE_CONFIG = "PXI_BLE_CONFIG";
    public static final String PXI_OTA_DEVICE_NAME = "PXI_OTA_DEVICE_NAME";
    public static final String PXI_OTA_WRITE_CHECK_DELAY = "PXI_OTA_WRITE_CHECK_DELAY";
    public static final String PXI_OTA_IS_ENABLE_FITLER = "PXI_OTA_IS_ENABLE_FITLER";
    public static final String PXI_OTA_TARGET = "PXI_OTA_TARGET";
    public static final String PXI_OTA_SERVICE_UUID = "PXI_OTA_SERVICE_UUID";
    public static final String PXI_OTA_PAYLOAD_SIZE = "PXI_OTA_PAYLOAD_SIZE";
    public static final String PXI_OTA_CHARACTERISTIC_UUID = "PXI_OTA_CHARACTERISTIC_UUID";
    public static final String PXI_OTA_IS_ENABLE_VERSION_CHECK = "PXI_OTA_IS_ENABLE_VERSION_CHECK";
    public static final String PXI_OTA_WRITE_DELAY = "PXI_OTA_WRITE_DELAY";

    //ui interface
    public static final String UI_BLE_STATUS_TEXT_DISCOVER = "Android BLE OTA Discovering...";
    public static final String UI_BLE_STATUS_TEXT_DISCONNECTED = "Android BLE OTA Disconnected";
    public static final String UI_BLE_STATUS_TEXT_CONNECTED = "Android BLE OTA Connected";
    /**
     * Built once when the class initializes and includes the running SDK level, e.g. "Find
     * Characteristics API 33" on an API 33 device.
     */
    public static final String UI_BLE_STATUS_TEXT_FIND_SERVICE = "Find Characteristics API "+ Build.VERSION.SDK_INT;
    public static final String UI_BLE_STATUS_TEXT_OTA_CREATE = "PXI BLE OTA Create";
    public static final String UI_BLE_STATUS_TEXT_OTA_FLASH_ERASE = "PXI BLE OTA Flash Erase";
    public static final String UI_BLE_STATUS_TEXT_OTA_GET_MTU = "PXI BLE OTA Get MTU";

    public static final String UI_BLE_STATUS_TEXT_OTA_SET_FLASH_ADDR = "PXI BLE OTA Set FW info";
    public static final String UI_BLE_STATUS_TEXT_OTA_SECTOR_ERASE = "PXI BLE OTA Sector Erase";
    public static final String UI_BLE_STATUS_TEXT_OTA_INIT = "PXI BLE OTA Init";
    public static final String UI_BLE_STATUS_TEXT_OTA_CONNECION_UPDATE = "PXI Connecion Update ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_CONNECION_UPDATE = "PXI OTA Connecion Update Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_FW_UPGRADE = "PXI OTA Set Fw Upgrade Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_FW_WRITE = "PXI OTA Fw Write Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_FLASH_ERASE = "PXI OTA Flash Erase Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_GET_MTU = "PXI OTA Fw Get MTU Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_INIT_NEW = "PXI OTA Init New Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_SET_FW_INFO = "PXI OTA Set Fw Info Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_OTA_INIT = "PXI OTA Init Fail ";
    public static final String PXI_OTA_FAILURE_TEXT_WRITE_ERROR= "PXI OTA Write Fail ";
    /**
     * UI command codes run 0 to 4 here and continue with 5 to 7 below. Each is distinct, so a
     * handler can switch on them.
     */
    static final int UI_CMD_UPDATE_OTA_STEP = 0;
    static final int UI_CMD_UPDATE_ERROR_MSG = 1;
    static final int UI_CMD_SCAN_BTN_CHECK = 2;
    static final int UI_CMD_SCAN_BTN_UNCHECK = 3;
    static final int UI_CMD_UPDATE_TIMER_COUNTE= 4;

    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902) on the base UUID.
     * Writing it enables notifications or indications.
     */
    public static final String  CLIENT_CHARACTERISTIC_CONFIGURATION="00002902-0000-1000-8000-00805f9b34fb";

    static final int UI_CMD_RECONNECT= 5;
    static final int UI_CMD_DEVICE_BEING_CLICKED = 6;
    static final int UI_CMD_DEVICE_CLICK_RESPONSED = 7;
    static final int  MAX_TRANS_COUNT = 18;
    /**
     * Unlike MAX_TRANS_COUNT this one is not final, so any code in the package can change it at
     * runtime.
     */
    static  int MAX_TRANS_COUNT2 = 20;
    static final int  MAX_MORE_DATA_PACKET = 4;
    /**
     * Command bytes of the older flow; the new-flow codes such as CMD_FW_INIT_NEW (0x27) and
     * CMD_FW_OTA_RETRANSMIT (0x28) are declared further down.
     */
    static final byte CMD_FW_INIT = 0x10;
    static final byte CMD_FW_ERASE = 0x16;
    public static final byte CMD_FW_CREATE = 0x25;
//----------for new flow-----------------
public static boolean OTA_New_Flow      = false;
    /**
     * From here on the fields are mutable statics that keep their values until code resets them,
     * so one OTA run can see values left by a previous run.
     */
    public static byte _ota_process;
    public static short mtu_size;
    public static int max_object_size;
    /**
     * Offset and the CRC fields are shorts, so they hold -32768..32767. A 16-bit CRC such as
     * 0x8001 reads back as a negative number unless it is masked with 0xFFFF.
     */
    public static short offset; //current object offset
    public static short crc; //the last CRC received.
    public static short crc_current;//current CRC

    public static short crc_last_object;
    public static short _prn_threshold;// num of packets for CRC notification
    /**
     * Starts at 0x1, the same value as OTA_SPEC_CHECK_OK, so before any check runs the result
     * already reads as passed.
     */
    public static byte spec_check_result = 0x1;//check if the packet is conform to specification
    public static boolean notify_obj_create = false;
    public static boolean notify_prn = false;
    public static boolean notify_upgrade = false;
    public static boolean ota_retransmit = false;
    public static boolean descriptor_write_done = false;
    public static String address = "";
    public static boolean reconnect = false;
    static final byte CMD_FW_INIT_NEW = 0x27;
    static final byte CMD_FW_GET_INFO = 0x23;
    public static final byte CMD_FW_WRITE = 0x17;
    static final byte CMD_FW_SET_ADDRESS = 0x11;
    public static final byte CMD_FW_UPGRADE = 0x18;
    static final byte CMD_FW_GET_MTU_SIZE = 0x24;
    static final byte CMD_FW_FAST_WRITE_SET = 0x20;
    static final byte CMD_FW_CONN_PARAM_SET = 0x21;
    static final byte CMD_FW_MCU_RESET = 0x22;
    static final byte OTA_HELPER_FW = 0x01;
    static final byte OTA_MAIN_FW = 0x00;
    static final byte CMD_FW_SECTOR_ERASE = 0x19;
    /**
     * As a byte, -1 has the bit pattern 0xFF, which is how it compares against a raw byte from the
     * device.
     */
    static final byte RET_FW_CHECKSUM_ERROR = -1;
    /**
     * Several codes share values: OTA_UPDATE_DONE and OTA_EXTERNAL_RESOURCE are both 0x02, and
     * OTA_CODE_JUMP equals OTA_HELPER_FW at 0x01. Only the context of a comparison tells them
     * apart.
     */
    static final byte OTA_UPDATE_DONE = 0x02;
    static final byte OTA_CODE_JUMP = 0x01;
    static final byte OTA_EXTERNAL_RESOURCE = 0x02;

    //-----for new flow-----
    static final byte CMD_FW_OTA_RETRANSMIT = 0x28;
    static final byte CMD_FW_OTA_DISCONNECT = 0x29;
    /**
     * Result codes 2 to 5 in order: out of bounds, illegal process, reconnect, image version
     * error.
     */
    public static final byte OTA_FW_IMG_VERSION_ERROR =   5;
    public static final byte OTA_FW_OUT_OF_BOUNDS =   2;
    public static final byte OTA_PROCESS_ILLEGAL =   3;
    public static final byte OTA_RECONNECT=4;
    public static final byte OTA_SPEC_CHECK_OK = 0x01;



}
