/*
 * Drives a firmware upload over Bluetooth LE as a chain of Handler messages. startOTA builds a
 * SuotaBLE around the GATT connection, passes it handler, and posts the first step. Messages
 * arriving on handler are routed by msg.what to the read, info or change handlers, and each of
 * those issues the next BLE operation. The image is stored in the static otaData by setBinData,
 * together with the static context, so setBinData must run before startOTA. Upload progress lives
 * in instance counters and flags that reset() clears, and onSuccess tears all shared state down
 * after the reboot signal.
 */
package com.meltavik.service.dialog;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class SuotaManager {

    final static String TAG = SuotaManager.class.getSimpleName();

    public final static int TYPE = 1;

    /**
     * Static slot for the most recently constructed instance; getInstance returns it, and release
     * and onSuccess set it back to null.
     */
    private static SuotaManager manager;

    public Handler getHandler() {
        return handler;
    }

	/**
	 * Created without an explicit Looper, so it is bound to the thread that constructs the
	 * manager, and every upload step runs there in message order.
	 */
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handlerMessage(msg);
        }
    };

	static OtaData otaData;

	private static Context context;
    private int version = 0;
    /**
     * Starts at 23, the default ATT MTU; handlerMessage only requests a larger MTU while it is
     * still 23.
     */
    private int mtu = 23;
    /**
     * Both start at 20, which is 23 minus the 3-byte write header; fileChunkSize is recomputed as
     * min(patchDataSize, mtu - 3) whenever either input changes.
     */
    private int patchDataSize = 20;
    private int fileChunkSize = 20;
    /**
     * mtuRequestSent makes the MTU request a one-time action, and handlerInfo case 4 also sets it
     * so no request follows a PSM value. mtuReadAfterRequest limits the re-read in updateMTU to
     * once and is not cleared by reset().
     */
    private boolean mtuRequestSent = false;
    private boolean mtuReadAfterRequest = false;
    private int l2capPsm = 0x81;


    public int step = -1;


    /**
     * Index of the chunk last sent within the current block; -1 means the next sendBlock starts
     * the block at chunk 0.
     */
    public int chunkCounter = -1;

    /**
     * The end of the upload is tracked by flags set in order: lastBlock when the final block is
     * current, preparedForLastBlock after its shorter patch length is written, lastBlockSent after
     * its final chunk, and endSignalSent after the end signal.
     */
    boolean lastBlock = false;

    boolean lastBlockSent = false;

    boolean preparedForLastBlock = false;

    boolean endSignalSent = false;

    boolean rebootsignalSent = false;


    boolean finished = false;
    boolean hasError = false;
    boolean refreshPending;

    int blockCounter = 0;
    int imageBank;
    long uploadStart;

    /**
     * Counts change step 3 messages; the GPIO map is written only when this reaches exactly 2, and
     * reset() zeroes it.
     */
    int gpioMapPrereq = 0;
    // 3: SPI EEPROM, 4: external I2C
    int memoryType = 3;


    /**
     * Default SPI pins; with memoryType 3, getSpotaGpioMap packs them as 0x05060300.
     */
    int MISO_GPIO = 5;
    int MOSI_GPIO = 6;
    int CS_GPIO   = 3;
    int SCK_GPIO  = 0;
    int I2CDeviceAddress  = 0;
    int SCL_GPIO  = 0;
    int SDA_GPIO = 0;

    public static final int MEMORY_TYPE_EXTERNAL_SPI =0x13;
    public static final int MEMORY_TYPE_EXTERNAL_I2C =0x12;


    public void setImageBank(int imageBank){
        this.imageBank = imageBank;
    }

    public void setMISO_GPIO(int mISO_GPIO) {
        MISO_GPIO = mISO_GPIO;
    }

    public void setMOSI_GPIO(int mOSI_GPIO) {
        MOSI_GPIO = mOSI_GPIO;
    }

    public void setCS_GPIO(int cS_GPIO) {
        CS_GPIO = cS_GPIO;
    }

    public void setSCK_GPIO(int sCK_GPIO) {
        SCK_GPIO = sCK_GPIO;
    }

    public void setSCL_GPIO(int sCL_GPIO) {
        SCL_GPIO = sCL_GPIO;
    }

    public void setSDA_GPIO(int sDA_GPIO) {
        SDA_GPIO = sDA_GPIO;
    }

    public void setI2CDeviceAddress(int i2CDeviceAddress) {
        I2CDeviceAddress = i2CDeviceAddress;
    }

    public static SuotaManager getInstance(){
        return manager;
    }
	
	SuotaBLE ble;
	
	/**
	 * Each construction replaces the static instance, so getInstance returns the newest manager.
	 */
	public SuotaManager(){
		manager = this;
	}

    /**
     * startOTA, sendBlock and the change handlers all read otaData, and sendBlock broadcasts
     * through the stored context.
     */
    public static void setBinData(Context context, byte[] bin){
         Log.d(TAG, "setBinData");
         otaData = new OtaData(bin);
         SuotaManager.context = context;
    }

	private void onError(int errorCode){
		Log.e(TAG, "error: " + errorCode);
        Toast.makeText(context, "Suota Error: " + errorCode, Toast.LENGTH_LONG).show();
	}

	public static void release(){
        manager = null;
	}

    /**
     * Dispatches by msg.what (2 change, 0 read, 3 info; anything else is only logged). After every
     * message it checks whether to ask for a larger MTU: only on API 21 and up, only once, only
     * after the characteristic queue has drained, and only while the MTU is still 23 and
     * patchDataSize exceeds 20. For example, a patchDataSize of 244 requests 247.
     */
    private void handlerMessage(Message msg){
         Log.d(TAG, "message :"+msg.what);
         switch (msg.what) {
            case 2:
                handlerChange(msg);
                break;
            case 0:
                handlerRead(msg);
                break;
             case 3:
                 handlerInfo(msg);
                 break;
            default:
        }

         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
             if(!mtuRequestSent  && SuotaBLE.characteristicsQueue.isEmpty() && mtu == 23 && mtu < (this.patchDataSize + 3)){
                 Log.d(TAG, "Sending MTU request");
                 mtuRequestSent = true;
                 ble.requestMTU(patchDataSize + 3);
             }
         }
    }


    /**
     * Logs the value under a label chosen by arg1 (0 to 3; other values are not logged), then
     * reads the next queued characteristic, so each reply triggers the following read.
     */
    private void handlerRead(Message msg){
        String name=null;
        switch (msg.arg1) {
            case 0:
                name="Manufacturer";
                break;
            case 1:
                name="Model Number";
                break;
            case 2:
                name="Firmware revision";
                break;
            case 3:
                name="Software revision";
                break;
        }
        String data=(String)msg.obj;
        if(name!=null){
            Log.d(TAG, "SuotaDevInfo: " + name + " : " + data);
        }
        // Read the next characteristic from the queue
        ble.readNextCharacteristic();
    }


    /**
     * Applies one reported setting chosen by arg1: 1 version, 3 MTU, 2 patch data size, 4 L2CAP
     * PSM. Every case, unknown ones included, ends by reading the next queued characteristic.
     */
    private void handlerInfo(Message msg){
        switch (msg.arg1){
            case 1:
                version = msg.arg2;
                Log.d(TAG, "SUOTA version: " + version);
                break;
            case 3:
                updateMTU(msg.arg2);
                break;
            case 2:
                // With the MTU still 23, a patch data size of 244 yields chunks of 20 until
                // updateMTU raises the MTU.
                patchDataSize = msg.arg2;
                Log.d(TAG, "SUOTA patch data size: " + patchDataSize);

                // file chunk size is limited to the patch data size and to GATT MTU - 3
                fileChunkSize = Math.min(patchDataSize, mtu - 3);
                break;

            case 4:
                l2capPsm = msg.arg2;
                // Marks the MTU request as done so handlerMessage skips it, then posts change step
                // 1 to begin upload setup.
                mtuRequestSent = true;
                Log.d(TAG, "SUOTA L2CAP PSM: " + l2capPsm);

                Message m2 = new Message();
                m2.what = 2;
                m2.arg1 = 1;
                handler.sendMessage(m2);
                break;
        }
        // Read the next characteristic from the queue
        ble.readNextCharacteristic();
    }

    /**
     * Runs one upload step chosen by arg1. Step 0 discovers the service and starts the reads, 1
     * raises priority, clears state and enables notifications, 2 writes the memory device, 3
     * counts toward the GPIO map write, 4 writes the patch length, and 5 advances the transfer.
     */
    private void handlerChange(Message msg){
        switch (msg.arg1){
            case 1:
                 ble.requestConnectionPriority(); // request maximum connection priority
                 reset();
                 ble.enableNotification();
                break;
            case 0:
                ble.discoverSuotaService();
                // Blocks the handler's thread for two seconds, so no other queued message runs
                // before the first characteristic read is issued.
                SystemClock.sleep(2000);
                ble.readNextCharacteristic();
                break;
            case 3:
                gpioMapPrereq++;
                // Only the second step 3 message sends the map; any later ones are ignored until
                // reset().
                if (gpioMapPrereq == 2)
                    ble.setSpotaGpioMap(getSpotaGpioMap());
                break;
            case 4: {
                int newLength = otaData.getFileBlockSize();
                if (lastBlock) {
                    // The last block carries only the remainder: with 1000 bytes and a file block
                    // size of 240, the length written is 40.
                    newLength = otaData.getNumberOfBytes() % otaData.getFileBlockSize();
                    preparedForLastBlock = true;
                }
                ble.setPatchLength(newLength);
                break;
            }
            case 2:
                Log.d(TAG, "bindata crc: " + (otaData.getCrc() & 0xff));
                Log.d(TAG, "bin data size: " + otaData.getNumberOfBytes());
                Log.d(TAG, "chunk size: " + fileChunkSize);
                // Starts the clock that onSuccess uses, so the reported time is measured from the
                // memory device write.
                uploadStart=System.currentTimeMillis();
                ble.setSpotaMemDev(getSpotaMemDev());
                break;
            // Each step 5 message advances the transfer by one action. Chunks are sent until the
            // last block is current. If the image size is not a multiple of the block size, the
            // shorter patch length is written once. The last block's chunks follow, then the end
            // signal, and the next message finishes the upload.
            case 5:
                if (!lastBlock) {
                    sendBlock();
                } else if (!preparedForLastBlock && otaData.getNumberOfBytes() % otaData.getFileBlockSize() != 0) {
                    int newLength = otaData.getFileBlockSize();
                    if (lastBlock) {
                        newLength = otaData.getNumberOfBytes() % otaData.getFileBlockSize();
                        preparedForLastBlock = true;
                    }
                    ble.setPatchLength(newLength);
                }else if(!lastBlockSent){
                    sendBlock();
                }else if(!endSignalSent){
                    ble.sendEndSignal();
                    endSignalSent=true;
                }else {
                    onSuccess();
                }
                break;
        }
        step=msg.arg1;
    }


    /**
     * The first step is only queued, so when called on the handler's thread, setType runs before
     * step 0 is handled.
     */
    public void startOTA(BluetoothGatt gatt){
        ble = new SuotaBLE(handler, gatt);
        Message msg = new Message();
        msg.what = 2;
        msg.arg1 = 0;
        handler.sendMessage(msg);
        otaData.setType(TYPE);
    }

	
	
	/**
	 * Stores the new MTU and recalculates the chunk size before handing it to otaData with a block
	 * size argument of 240. For example, MTU 247 with patch size 244 gives 244.
	 */
	private void updateMTU( int mtu ) {

        int old_mtu = this.mtu;
        this.mtu = mtu;
        Log.d( TAG, "SUOTA MTU: " + mtu );


        fileChunkSize = Math.min(patchDataSize, this.mtu - 3);
        // Some Xiaomi phones need the MTU to be read again
        if (mtuRequestSent && !mtuReadAfterRequest && mtu != old_mtu) {
            mtuReadAfterRequest = true;

            if ( Build.MANUFACTURER.equals("Xiaomi") && new File("/system/lib/libbtsession.so").exists() ) {
                Log.d(TAG, "Workaround for Xiaomi MTU issue. Read MTU again.");
                ble.addXiaomiMTU();
            }
        }
        otaData.setFileBlockSize(240,fileChunkSize);
	}

    /**
     * Clears per-upload progress only; mtu, patchDataSize, the MTU request flags and the GPIO pins
     * keep their values.
     */
    private void reset() {
        lastBlock = false;

        lastBlockSent = false;

        preparedForLastBlock = false;

        endSignalSent = false;

        rebootsignalSent = false;


        finished = false;
        hasError = false;

        blockCounter = 0;
        chunkCounter = -1;
        gpioMapPrereq = 0;
    }

    /**
     * Returns the total number of blocks from otaData, not blockCounter.
     */
    public int getBlockCounter(){
        return otaData.getNumberOfBlocks();
    }


    /**
     * Packs the memory type byte above the image bank: memoryType 3 with imageBank 1 gives
     * 0x13000001. Any other memory type uses -1, whose shift fills the top byte with 0xFF.
     */
    protected int getSpotaMemDev() {
        int memType;
        switch (memoryType) {
            case 4:
                memType = MEMORY_TYPE_EXTERNAL_I2C;
                break;
            case 3:
                memType = MEMORY_TYPE_EXTERNAL_SPI;
                break;

            default:
                memType = -1;
        }
        return memType << 24 | imageBank;
    }


    /**
     * Packs one pin per byte, most significant first. SPI uses MISO, MOSI, CS, SCK; I2C uses
     * device address, SCL, SDA with the top byte zero. Any other memoryType returns 0.
     */
    protected int getSpotaGpioMap () {
        int gpioMap=0;

        switch (memoryType) {
            case 3:
                gpioMap |= MISO_GPIO << 24;
                gpioMap |= MOSI_GPIO << 16;
                gpioMap |= CS_GPIO << 8;
                gpioMap |= SCK_GPIO;
                break;

            case 4:
                gpioMap |= I2CDeviceAddress << 16;
                gpioMap |= SCL_GPIO<< 8;
                gpioMap |= SDA_GPIO;
                break;

            default:
                Log.e(TAG, "Memory type not set.");
        }

        return gpioMap;
    }

    /**
     * Sends the reboot signal, then drops the static instance, the SuotaBLE state, context and
     * image, so another upload needs setBinData and startOTA again.
     */
    private void onSuccess(){
        finished = true;
        refreshPending = true;
        rebootsignalSent = true;
        // Whole seconds since the memory device write, truncated by integer division.
        long time=(System.currentTimeMillis()-uploadStart)/1000l;

        Log.d(TAG, "Upload completed in " +time+" seconds");
        ble.sendRebootSignal();
        manager=null;
        SuotaBLE.release();
        ble=null;
        context=null;
        otaData=null;
    }

    public float sendBlock(){
        // Progress is per block and is computed before the send, so every chunk of a block reports
        // the same value. For example, block 0 of 4 returns 25 and sends the dialog 1 (of 4 blocks).
        float progress=(blockCounter+1)/(float)otaData.getNumberOfBlocks()*100;
        // Once the last block's final chunk is out, further calls only return the progress.
        if(lastBlockSent){
            return progress;
        }
        Log.d(TAG, "progress: " +progress);
        // The broadcast carries the 1-based block number, not the percentage.
        Intent intent = new Intent("com.gj.meltavik.ACTION_DIALOG_OTA_PROGRESS");
        intent.putExtra("dialog_progress", blockCounter + 1);
        context.sendBroadcast(intent);

        byte[][] block=otaData.getBlock(blockCounter);
        // For a block of 4 chunks, successive calls send chunks 0 to 3; the fourth call resets
        // chunkCounter to -1 and marks the end of the block.
        chunkCounter++;
        int currentChunk = chunkCounter;
        if (chunkCounter == 0) {
            Log.d(TAG, "Current block: " + (blockCounter + 1) + " of " + otaData.getNumberOfBlocks());
        }

        boolean isEndOfBlock = false;
        if (chunkCounter == block.length - 1) {
            chunkCounter = -1;
            isEndOfBlock = true;
        }


        // send next file chunk
        byte[] fileChunk = block[currentChunk];

        // count total sent chunks; this is used to track and print OTA progress
        int totalChunksSent = (blockCounter* otaData.getChunksPerBlockCount()) + currentChunk +1;
        if (totalChunksSent == 1) {
            Log.d(TAG, "Update procedure started");
        }
        // For example, block index 2 and chunk index 3 with 12 chunks per block give 2*12+3+1 =
        // 28.
        Log.d(TAG, "Sending chunk " + totalChunksSent+ " of " + otaData.getTotalChunkCount());
        Log.d(TAG, "Sending block " + (blockCounter + 1) + ", chunk " + (currentChunk+1) + " of " + block.length + ", size " + fileChunk.length);

        ble.sendBlock(fileChunk);

        // With 3 blocks, block 0 ending moves blockCounter to 1. Block 1 ending moves it to 2, and
        // 2+1 == 3 sets lastBlock. Block 2 ending sets lastBlockSent instead of incrementing. A
        // single-block image sets lastBlock at its first block end.
        if (isEndOfBlock) {
            if(otaData.getNumberOfBlocks()==1){
                lastBlock = true;
            }
            if (!lastBlock){
                blockCounter++;
            }else{
                lastBlockSent = true;
            }

            if(blockCounter + 1==otaData.getNumberOfBlocks()){
                lastBlock = true;
            }
        }
        return progress;
    }
}
