/*
 * Lets the user pick a Bluetooth device and hands its address back to the calling activity.
 * onCreate builds two lists that share one click listener. The first holds the bonded devices,
 * filled by listPairedDevices once the Android 12 permissions are present. The second holds
 * unpaired devices, filled by mReceiver while a scan started from the scan button runs. Tapping
 * any entry stops discovery, cuts the address off the entry text and finishes with RESULT_OK. The
 * receiver registered in onCreate is unregistered in onDestroy, so the two calls must stay paired.
 */
package de.dorvoria.baitboatremotev2.BluethoothConnection;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.dorvoria.baitboatremotev2.R;

/**
 * Lists the paired devices, scans for others on the button, and returns RESULT_OK with the
 * tapped device's address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {

    /**
     * Key under which the chosen address is returned in the result intent; the caller reads it by
     * this name.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    // A list entry is "name\naddress"; the address is its last 17 characters.
    private static final int ADDRESS_LENGTH = 17;

    /**
     * Default adapter, looked up in onCreate after the receiver is registered; onDestroy checks it
     * for null before it stops a scan.
     */
    private BluetoothAdapter mBtAdapter;
    /**
     * Entries are "name\naddress" strings; this one holds the bonded devices and is rebuilt from
     * scratch by each listPairedDevices call.
     */
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    /**
     * Filled only by mReceiver during a scan and never cleared while the screen is open.
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        setTitle(R.string.dl_select_connection);
        // Leaving with back counts as cancelled.
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
                // The button hides itself after its first press, so each opening of this screen
                // starts at most one scan from it.
                v.setVisibility(View.GONE);
            }
        });

        mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mPairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered for the whole life of the screen; onDestroy holds the matching
        // unregisterReceiver.
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Since Android 12 listing and scanning need these runtime permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)) {
            // Request code 1; the answer arrives in onRequestPermissionsResult, which lists the
            // paired devices then. Returning here leaves the paired list empty until that answer.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 1);
            return;
        }
        listPairedDevices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is BLUETOOTH_CONNECT in the order requested in
        // onCreate.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            listPairedDevices();
    }

    private void listPairedDevices() {
        // Cleared first, so the list matches the bonded set even when this runs more than once.
        mPairedDevicesArrayAdapter.clear();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        // The paired header is hidden when no device is bonded.
        findViewById(R.id.title_paired_devices).setVisibility(mPairedDevicesArrayAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery runs on the adapter, not on this screen, so a scan still running is stopped
        // before the screen goes away.
        if (mBtAdapter != null && mBtAdapter.isDiscovering())
            mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setTitle(R.string.dl_search_device);
        findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
        // A running scan is stopped first so that startDiscovery begins a fresh one; results
        // arrive through mReceiver, and ACTION_DISCOVERY_FINISHED restores the title.
        if (mBtAdapter.isDiscovering())
            mBtAdapter.cancelDiscovery();
        mBtAdapter.startDiscovery();
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Discovery is costly and would slow down the connection.
            mBtAdapter.cancelDiscovery();
            String info = ((TextView) v).getText().toString();
            Intent intent = new Intent();
            // Example: the entry "Boat\n00:11:22:33:44:55" has 4 + 1 + 17 = 22 characters;
            // substring(22 - 17) starts at index 5 and yields the 17-character address.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - ADDRESS_LENGTH));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // Adds each unpaired device that the scan finds; paired ones are listed already.
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                    mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // Undoes the searching title that doDiscovery set once the scan ends.
                setTitle(R.string.dl_select_connection);
            }
        }
    };
}
