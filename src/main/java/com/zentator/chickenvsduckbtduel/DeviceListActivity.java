/*
 * Lets the player pick the device to connect to. onCreate fills the list with bonded devices, and
 * a receiver adds each device that a scan broadcasts. Both paths go through addDevice, which skips
 * a row already shown, so a bonded device that the scan finds again appears once. A tap stops the
 * scan, returns that row's address and finishes; onDestroy stops any scan and unregisters the
 * receiver that onCreate registered.
 */
package com.zentator.chickenvsduckbtduel;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those that a scan finds, one "name\naddress" row each. Choosing
 * one returns its address under EXTRA_DEVICE_ADDRESS; leaving returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set before any choice, so back or any other exit reports a cancel; only a tap replaces
		// it with RESULT_OK.
		setResult(Activity.RESULT_CANCELED);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
		ListView devices = findViewById(R.id.devices);
		devices.setAdapter(mDevicesArrayAdapter);
		// The empty view shows while the list has no rows, for example with nothing bonded and no
		// scan yet.
		devices.setEmptyView(findViewById(R.id.empty));
		devices.setOnItemClickListener(mDeviceClickListener);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling first makes a second press restart a scan that is already running.
				mBtAdapter.cancelDiscovery();
				mBtAdapter.startDiscovery();
			}
		});

		// Devices that the scan finds arrive as broadcasts
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			addDevice(device);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void addDevice(BluetoothDevice device) {
		// getPosition compares whole strings, so a row is skipped only when both name and address
		// match one already listed, as in "Paired\n00:11:22:33:44:55".
		String row = device.getName() + "\n" + device.getAddress();
		if (mDevicesArrayAdapter.getPosition(row) < 0)
			mDevicesArrayAdapter.add(row);
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The scan stops before the caller starts connecting to the chosen device.
			mBtAdapter.cancelDiscovery();
			// The address is the row's last 17 characters
			String row = mDevicesArrayAdapter.getItem(position);
			Intent intent = new Intent();
			// For "Found\n66:77:88:99:AA:BB" (23 characters), substring(6) yields the 17-character
			// address "66:77:88:99:AA:BB".
			intent.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.length() - 17));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};
}
