/*
 * Lists the bonded Bluetooth devices the service reports. A tap stores the device as the app's
 * band (device_address, data_address, device_name) and asks the service to connect to it. The
 * status line reads the service's static connection state. It is refreshed on the connected and
 * disconnected broadcasts and right after a tap. devices and the adapter's rows are filled in the
 * same loop, so a list position indexes both.
 */
package com.meltavik.my;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.meltavik.R;
import com.meltavik.base.BaseActivity;
import com.meltavik.constant.Constant;
import com.meltavik.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded bands; tapping one makes it the app's band and connects to it.
 */
public class DeviceActivity extends BaseActivity {
    private TextView tvState;
    /**
     * Same order as the adapter rows; the item click looks up the device by row position.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showState();
        }
    };

    @Override
    protected int getResourceId() {
        return R.layout.activity_device;
    }

    @Override
    protected void init() {
        setTitleText(R.string.my_device);
        tvState = findViewById(R.id.tv_state);
        ListView lvDevices = findViewById(R.id.lv_devices);

        List<String> rows = new ArrayList<>();
        // Empty when the service is not running or there is no Bluetooth adapter, which leaves the
        // list empty.
        for (BluetoothDevice device : BluetoothLeService.getBoundDevices()) {
            devices.add(device);
            String name = device.getName();
            // A device with no name shows the device_unknown_name text above its address.
            rows.add((name == null ? getString(R.string.device_unknown_name) : name) + "\n" + device.getAddress());
        }
        lvDevices.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        lvDevices.setOnItemClickListener((parent, view, position, id) -> select(devices.get(position)));

        IntentFilter filter = new IntentFilter(Constant.ACTION_GATT_CONNECTED);
        filter.addAction(Constant.ACTION_GATT_DISCONNECTED);
        // Only connect and disconnect are broadcast; the connecting state is shown by the
        // showState call in select.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        showState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init.
        unregisterReceiver(receiver);
    }

    private void select(BluetoothDevice device) {
        String address = device.getAddress();
        // The step queries filter on data_address, so picking another band also switches which
        // stored records are shown.
        putSP(Constant.DEVICE_ADDRESS, address);
        putSP(Constant.DATA_ADDRESS, address);
        // Written before connecting, because the connected status line shows this stored name.
        putSP(Constant.DEVICE_NAME, device.getName() == null ? "" : device.getName());
        // connect drops any current link and sets the state to connecting before it returns, so
        // the next showState shows connecting.
        BluetoothLeService.connect(address);
        showState();
    }

    /**
     * sConnectionState: 0 disconnected, 1 connecting, 2 connected.
     */
    private void showState() {
        // Any other value, including disconnecting, shows as disconnected.
        switch (BluetoothLeService.sConnectionState) {
            case 2:
                tvState.setText(getString(R.string.device_state_connected, getSPString(Constant.DEVICE_NAME, "")));
                break;
            case 1:
                tvState.setText(R.string.device_state_connecting);
                break;
            default:
                tvState.setText(R.string.device_state_disconnected);
                break;
        }
    }
}
