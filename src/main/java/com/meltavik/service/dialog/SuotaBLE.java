/*
 * Drives a firmware update over a BluetoothGatt link with a SPOTA service, and turns every GATT
 * callback into a Message for one shared Handler. The state is static: the constructor installs
 * the instance, handler, GATT and a new queue, and release() clears them. discoverSuotaService
 * fills the read queue. Each readNextCharacteristic call reads one entry, and onRead reports it.
 * The setters and signals write characteristics, and their results come back through onWrite as
 * step codes in arg1. Patch data goes out one block per confirmed write, chained through
 * SuotaManager.
 */
package com.meltavik.service.dialog;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.meltavik.utils.TextUtils;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class SuotaBLE {
	private static final String TAG = "SuotaBLE";
	/**
	 * The most recently constructed instance; null before the first construction and after
	 * release().
	 */
	private static SuotaBLE suotaBLE;
	private static BluetoothGatt suotaGatt;
	private static Handler handler;
	/**
	 * Characteristics waiting to be read, in order. discoverSuotaService fills it and
	 * readNextCharacteristic removes one per call; it is null after release().
	 */
	public static Queue<BluetoothGattCharacteristic> characteristicsQueue;
	/**
	 * Set during discovery and only checked for presence; this characteristic is never added to
	 * the queue.
	 */
	private BluetoothGattCharacteristic spotaMemInfoCharacteristics;

	public static SuotaBLE getInstance() {
		return suotaBLE;
	}

	/**
	 * Assigns the static fields, so the newest instance's handler and GATT are used by every
	 * instance, including earlier ones.
	 */
	public SuotaBLE (Handler handler, BluetoothGatt suotaGatt) {
		suotaBLE = this;
		this.handler = handler;
		characteristicsQueue = new ArrayDeque<>();
		this.suotaGatt = suotaGatt;
	}

	/**
	 * Drops the shared state; a readNextCharacteristic still pending then sees a null queue and
	 * does nothing.
	 */
	public static void release() {
		suotaBLE = null;
		suotaGatt = null;
		handler = null;
		characteristicsQueue = null;
	}

	/**
	 * Device info strings become what 0, with arg1 an index 0 to 3 and obj the raw bytes decoded
	 * with the default charset. SUOTA values become what 3, with arg1 a type 1 to 4 and arg2 the
	 * number. Memory info becomes what 2, arg1 5. Unknown UUIDs send nothing.
	 */
	public void onRead(BluetoothGattCharacteristic characteristic) {
		Log.d(TAG, "onRead: " + TextUtils.bytes2HexString(characteristic.getValue()));
		// what: index of a device info string, arg1/arg2: SUOTA info type and value
		int what = -1, arg1 = -1, arg2 = -1; 
		boolean send = true;
		UUID uuid = characteristic.getUuid();
		
		if (uuid.equals(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
			what = 0;
		}
		else if (uuid.equals(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
			what = 1;
		}
		else if (uuid.equals(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
			what = 2;
		}
		else if (uuid.equals(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING) ||
				uuid.equals(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_SERIAL_NUMBER_STRING)) {
			// Software revision and serial number share index 3, so the receiver cannot tell them
			// apart.
			what = 3;
		}
		else if (uuid.equals(SuotaConstant.SUOTA_VERSION_UUID)) {
			arg1 = 1;
			arg2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		}
		else if (uuid.equals(SuotaConstant.SUOTA_PATCH_DATA_CHAR_SIZE_UUID)) {
			arg1 = 2;
			// FORMAT_UINT16 is little-endian, so the bytes 0xF4 0x00 give 244.
			arg2 = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		}
		else if (uuid.equals(SuotaConstant.SUOTA_MTU_UUID)) {
			int mtu = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			arg1 = 3;
			arg2 = mtu;
		}
		else if (uuid.equals(SuotaConstant.SUOTA_L2CAP_PSM_UUID)) {
			int psm = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			arg1 = 4;
			arg2 = psm;
		}
		else if (uuid.equals(SuotaConstant.SPOTA_MEM_INFO_UUID)) {
			// memory info is reported as step 5 below
		}
		else {
			send = false;
		}
		if (send) {
			Message msg = new Message();
			if (what >= 0) {
				msg.what = 0;
				msg.arg1 = what;
				msg.obj = new String(characteristic.getValue());
			}
			else if (arg1 != -1) {
				msg.what = 3;
				msg.arg1 = arg1;
				msg.arg2 = arg2;
			}
			else {
				// Reached only for SPOTA_MEM_INFO_UUID, the one matched branch that leaves both
				// what and arg1 at -1.
				msg.what = 2;
				msg.arg1 = 5;
				// A UINT32 above 0x7fffffff does not fit an int, so it arrives as a negative arg2.
				msg.arg2 = characteristic.getIntValue(BluetoothGattCharacteristic
						.FORMAT_UINT32, 0);
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Decodes one status byte into a what 2 message, with unset fields left at -1. App mode (TYPE
	 * 1) puts 1 and 3 in arg2, and otherwise they go into obj. Example: value 0x02 in app mode
	 * gives arg1 5, arg2 -1, obj -1.
	 */
	public void onChange(BluetoothGattCharacteristic characteristic) {
		boolean appMode = SuotaManager.TYPE == 1;
		int arg1 = -1, arg2 = -1, arg3 = -1;
		int value = characteristic.getIntValue(BluetoothGattCharacteristic
				.FORMAT_UINT8, 0);
		Log.d(TAG, String.format("SPOTA_SERV_STATUS notification: %#04x", value));
		switch (value) {
			case 1:
			case 3:
				if (appMode) {
					arg2 = value;
				}
				else {
					arg3 = value;
				}
				break;
			case 0x10:
				arg1 = 3;
				break;
			case 2:
				if (appMode) arg1 = 5;
				else arg1 = 8;
				break;
			default:
				arg3 = value;
				break;
		}
		if (arg1 >= 0 || arg2 >= 0 || arg3 >= 0) {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			// arg3 is boxed into obj as an Integer, so the receiver reads it from obj rather than
			// from an int field.
			msg.obj = arg3;
			handler.sendMessage(msg);
		}
	}

	/**
	 * On success the written characteristic is mapped to a step code sent as what 2 in arg1. On
	 * any failure status the message is what -1, arg1 0xffff, whatever was written.
	 */
	public void onWrite (BluetoothGattCharacteristic characteristic, int status) {
		int arg1 = -1;
		if (status == BluetoothGatt.GATT_SUCCESS) {
			Log.i(TAG, "write success");
			if (characteristic.getUuid().equals(SuotaConstant.SPOTA_MEM_DEV_UUID)) {
				int value = characteristic.getIntValue(BluetoothGattCharacteristic
						.FORMAT_UINT32, 0);
				// This matches the value written by sendEndSignal (0xfe << 24). Both sides are the
				// same negative int, so the equality holds.
				if (value == 0xfe000000) arg1 = 9;
				else {
					// The memory device characteristic also carries other values, so the step
					// recorded in SuotaManager decides whether the write counts as step 3.
					int step = SuotaManager.getInstance().step;
					if (step == 2 || step == 3) arg1 = 3;
				}
			}
			else if (characteristic.getUuid().equals(SuotaConstant.SPOTA_GPIO_MAP_UUID)) {
				arg1 = 4;
			}
			else if (characteristic.getUuid().equals(SuotaConstant.SPOTA_PATCH_LEN_UUID)) {
				if (SuotaManager.TYPE == 1) arg1 = 5;
				else arg1 = 7;
			}
			else if (characteristic.getUuid().equals(SuotaConstant.SPOTA_PATCH_DATA_UUID)) {
				// While chunkCounter is not -1, each completed patch data write starts the next
				// block, so only one block write is in flight at a time.
				if (SuotaManager.getInstance().chunkCounter != -1) {
					SuotaManager.getInstance().sendBlock();
				}
			}
			// Patch data writes, and memory device writes outside steps 2 and 3, leave arg1 at -1
			// and send no message.
			if (arg1 > 0) {
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = arg1;
				handler.sendMessage(msg);
			}
		}
		else {
			Log.e(TAG, "write failed: " + status);
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = 0xffff;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Completes enableNotification: a failure is reported like a failed write, and success on the
	 * status characteristic's descriptor is reported as what 2, arg1 2.
	 */
	public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
		Log.d(TAG, "onDescriptorWrite");
		if (status != BluetoothGatt.GATT_SUCCESS) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = 0xffff;
			handler.sendMessage(msg);
			return;
		}
		if (descriptor.getCharacteristic().getUuid().equals(SuotaConstant.SPOTA_SERV_STATUS_UUID)) {
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = 2;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Collects the four device info strings from all services in service order, then up to four
	 * SUOTA characteristics from the SPOTA service. Example: four strings plus version, size and
	 * MTU make 7 and pass the check. If MTU and PSM are both missing the count is 6, and an error
	 * with what -1 is sent.
	 */
	public void discoverSuotaService () {
		characteristicsQueue.clear();
		List<BluetoothGattService> services = suotaGatt.getServices();
		for (BluetoothGattService service : services) {
			List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
			for (final BluetoothGattCharacteristic characteristic : characteristics) {
				if(characteristic.getUuid().equals(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING)) {
					characteristicsQueue.add(characteristic);
				}
				else if(characteristic.getUuid().equals(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING)) {
					characteristicsQueue.add(characteristic);
				}
				else if(characteristic.getUuid().equals(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING)) {
					characteristicsQueue.add(characteristic);
				}
				else if(characteristic.getUuid().equals(SuotaConstant.ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING)) {
					characteristicsQueue.add(characteristic);
				}
				else if(characteristic.getUuid().equals(SuotaConstant.SPOTA_MEM_INFO_UUID)) {
					this.spotaMemInfoCharacteristics = characteristic;
				}
			}
		}
		// getService returns null when the service is absent, so each lookup below checks for that
		// before reading a characteristic.
		BluetoothGattService spotaService = suotaGatt.getService(SuotaConstant.SPOTA_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic;
		characteristic = spotaService == null ? null : spotaService.getCharacteristic(SuotaConstant.SUOTA_VERSION_UUID);
		if (characteristic != null) {
			Log.d(TAG, "Found SUOTA version characteristic");
			characteristicsQueue.add(characteristic);
		}
		characteristic = spotaService == null ? null : spotaService.getCharacteristic(SuotaConstant.SUOTA_PATCH_DATA_CHAR_SIZE_UUID);
		if (characteristic != null) {
			Log.d(TAG, "Found SUOTA patch data char size characteristic");
			characteristicsQueue.add(characteristic);
		}
		characteristic = spotaService == null ? null : spotaService.getCharacteristic(SuotaConstant.SUOTA_MTU_UUID);
		if (characteristic != null) {
			Log.d(TAG, "Found SUOTA MTU characteristic");
			characteristicsQueue.add(characteristic);
		}
		characteristic = spotaService == null ? null : spotaService.getCharacteristic(SuotaConstant.SUOTA_L2CAP_PSM_UUID);
		if (characteristic != null) {
			Log.d(TAG, "Found SUOTA L2CAP PSM characteristic");
			characteristicsQueue.add(characteristic);
		}

		// The error message is sent, but the queue is kept as filled.
		if (characteristicsQueue.size() < 7 || spotaMemInfoCharacteristics == null) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = "device not suppoert ota";
			handler.sendMessage(msg);
		}
	}

	/**
	 * Appends the MTU characteristic again at the end of the queue, so it is read once more after
	 * the earlier entries; nothing is added when the service lacks it.
	 */
	public void addXiaomiMTU () {
		BluetoothGattService spotaService = suotaGatt.getService(SuotaConstant.SPOTA_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = spotaService.getCharacteristic(SuotaConstant.SUOTA_MTU_UUID);
		if (characteristic != null) {
			characteristicsQueue.add(characteristic);
		}
	}

	/**
	 * The write's outcome comes later through onDescriptorWrite, not as a return value here.
	 */
	public void enableNotification() {
		Log.d(TAG, "Enable SPOTA_SERV_STATUS notifications");
		BluetoothGattService spotaService = suotaGatt.getService(SuotaConstant.SPOTA_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = spotaService.getCharacteristic(SuotaConstant.SPOTA_SERV_STATUS_UUID);
		suotaGatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(SuotaConstant.CLIENT_CONFIG_DESCRIPTOR);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		suotaGatt.writeDescriptor(descriptor);
	}

	/**
	 * Only starts the request; the negotiated MTU arrives through the GATT callback.
	 */
	public void requestMTU(int mtu) {
		Log.d(TAG, "requestMTU");
		suotaGatt.requestMtu(mtu);
	}

	public void readNextCharacteristic() {
		// Reads at most one characteristic per call, 2000 ms later on the main thread, so reads
		// are spaced out. An empty queue, or none after release(), does nothing. The queue is the
		// static one current when the delay ends.
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			if (characteristicsQueue != null && characteristicsQueue.size() >= 1) {
				BluetoothGattCharacteristic characteristic = characteristicsQueue.poll();
				suotaGatt.readCharacteristic(characteristic);
				Log.d(TAG, "readNextCharacteristic: " + characteristic.getUuid().toString());
			}
		}, 2000);
	}

	/**
	 * Written as a little-endian uint32. onWrite turns the confirmation into step 3 only while the
	 * manager is in step 2 or 3.
	 */
	public void setSpotaMemDev(int value) {
		BluetoothGattService spotaService = suotaGatt.getService(SuotaConstant.SPOTA_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = spotaService.getCharacteristic(SuotaConstant.SPOTA_MEM_DEV_UUID);
		characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		suotaGatt.writeCharacteristic(characteristic);
		Log.d(TAG, "setSpotaMemDev: " + String.format("%#010x", value));
	}

	public void setSpotaGpioMap(int value) {
		// A zero value writes nothing, so no onWrite callback and no step 4 message follow.
		if (value ==0) return;
		Log.d(TAG, "setSpotaGpioMap: " + String.format("%#010x", value));
		BluetoothGattService spotaService = suotaGatt.getService(SuotaConstant.SPOTA_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = spotaService.getCharacteristic(SuotaConstant.SPOTA_GPIO_MAP_UUID);
		characteristic.setValue(value, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		suotaGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Only the low 16 bits are sent: 300 goes out as 0x2c 0x01. Confirmation yields step 5 in app
	 * mode and 7 otherwise.
	 */
	public void setPatchLength(int patchLength) {
		Log.d(TAG, "setPatchLength: " + patchLength + " - " + String.format("%#06x", patchLength));
		BluetoothGattService spotaService = suotaGatt.getService(SuotaConstant.SPOTA_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = spotaService.getCharacteristic(SuotaConstant.SPOTA_PATCH_LEN_UUID);
		characteristic.setValue(patchLength, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
		suotaGatt.writeCharacteristic(characteristic);
	}

	protected void sendEndSignal() {
		Log.d(TAG, "sendEndSignal");
		BluetoothGattService spotaService = suotaGatt.getService(SuotaConstant.SPOTA_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = spotaService.getCharacteristic(SuotaConstant.SPOTA_MEM_DEV_UUID);
		// 0xfe << 24 is 0xfe000000, the one memory device value that onWrite reports as step 9.
		characteristic.setValue(0xfe << 24, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		suotaGatt.writeCharacteristic(characteristic);
	}

	public void sendRebootSignal() {
		Log.d(TAG, "sendRebootSignal");
		BluetoothGattService spotaService = suotaGatt.getService(SuotaConstant.SPOTA_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = spotaService.getCharacteristic(SuotaConstant.SPOTA_MEM_DEV_UUID);
		// onWrite does not match 0xfd000000, so its confirmation falls to the step 2 or 3 check
		// like any other memory device write.
		characteristic.setValue(0xFD << 24, BluetoothGattCharacteristic.FORMAT_UINT32, 0);
		suotaGatt.writeCharacteristic(characteristic);
	}

	/**
	 * The block is written without response. The boolean result is only logged, so a refused write
	 * sends no message.
	 */
	public void sendBlock(byte[] bytes) {
		BluetoothGattService spotaService = suotaGatt.getService(SuotaConstant.SPOTA_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = spotaService.getCharacteristic(SuotaConstant.SPOTA_PATCH_DATA_UUID);
		characteristic.setValue(bytes);
		characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		boolean writeSuccess = suotaGatt.writeCharacteristic(characteristic);
		Log.d(TAG, "write success: " + writeSuccess + characteristic.getUuid().toString() + " " + TextUtils.bytes2HexString(bytes));
	}

	/**
	 * The request is made only on API 21 and above; older versions skip it.
	 */
	public void requestConnectionPriority() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			suotaGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		}
	}
}
