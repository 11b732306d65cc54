/*
 * Runs a bound service that holds one GATT client connection at a time. A caller binds, gets the
 * service through LocalBinder, calls initialize to fetch the adapter, and then calls connect with
 * a device address. The GATT callback turns connection changes, service discovery, and
 * characteristic reads and notifications into broadcasts sent only to this app's package, with
 * values as strings under EXTRA_DATA. The other methods act on the current connection and do
 * nothing, or return null or empty results, when there is none.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Drives the GATT connection to one BLE device and broadcasts, inside the app, what happens on it.
 */
public class BluetoothLeService extends Service {

    public static final String ACTION_GATT_CONNECTED = "com.xunce.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.xunce.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.xunce.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.xunce.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.xunce.bluetooth.le.EXTRA_DATA";

    /**
     * This is the descriptor that setNotification writes to switch the device's notifications for
     * a characteristic on or off.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * It returns the service object itself, so this binder only works for clients in the same
     * process.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private String mDeviceAddress;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery starts on each connect, so ACTION_GATT_SERVICES_DISCOVERED follows
                // ACTION_GATT_CONNECTED when discovery succeeds; a failed discovery broadcasts
                // nothing.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic);
        }
    };

    private void broadcast(Intent intent) {
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // The bytes are decoded with the platform default charset, and a null value becomes an
        // empty string; for example, bytes 0x4F 0x4B arrive as "OK".
        broadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, new String(value == null ? new byte[0] : value)));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A missing manager or adapter leaves mBluetoothAdapter null, which makes connect return
        // false until initialize succeeds.
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // The same address reuses the existing GATT object; a different address opens a new client
        // with autoConnect false and replaces the stored one.
        if (mBluetoothGatt != null && address.equals(mDeviceAddress)) {
            return mBluetoothGatt.connect();
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mDeviceAddress = address;
        return mBluetoothGatt != null;
    }

    /**
     * disconnect keeps the GATT object, so a later connect to the same address can reuse it, while
     * close releases it and clears the field so the next connect opens a new client.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedServices() {
        return mBluetoothGatt == null ? new ArrayList<BluetoothGattService>() : mBluetoothGatt.getServices();
    }

    public BluetoothGattService getService(String uuid) {
        // With no connection this returns null before parsing, so a malformed uuid throws
        // IllegalArgumentException only while connected.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID.fromString(uuid));
    }

    public List<BluetoothGattCharacteristic> getCharacteristics(String serviceUuid) {
        BluetoothGattService service = getService(serviceUuid);
        return service == null ? new ArrayList<BluetoothGattCharacteristic>() : service.getCharacteristics();
    }

    public void setNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // The local switch only routes notifications to the callback, and the descriptor write
        // asks the device to send them; a characteristic without that descriptor gets the local
        // switch alone.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }
}
