// Stand-in for the lock maker's BLE SDK (not served by any registry): hears the lock's connection changes.
package com.xiaoantech.sdk.callback;

import android.bluetooth.BluetoothDevice;

public interface BleConnectionListener {

    void onConnect(BluetoothDevice device);

    void onDeviceReady(BluetoothDevice device);

    void onDisConnect(BluetoothDevice device);
}
