// Stand-in for the lock maker's BLE SDK client (not served by any registry; the lock is a device). It keeps
// the connection state its calls make: a lock connects while the phone's Bluetooth is on, and answers lock
// commands with code 0 only while connected.
package com.xiaoantech.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.xiaoantech.sdk.ble.model.BleResult;
import com.xiaoantech.sdk.callback.BleConnectionListener;
import com.xiaoantech.sdk.callback.BleResultCallback;

public class BleApiClient {

    public static final int CODE_NOT_CONNECTED = 1;

    private final Context context;
    private final BleConnectionListener listener;
    private boolean connected;

    private BleApiClient(Builder builder) {
        context = builder.context;
        listener = builder.listener;
    }

    public boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void connect(String imei) {
        if (isBluetoothEnabled()) {
            connected = true;
            listener.onConnect(null);
            listener.onDeviceReady(null);
        } else {
            connected = false;
            listener.onDisConnect(null);
        }
    }

    public void setUnlocked(boolean unlocked, BleResultCallback callback) {
        callback.onResult(new BleResult(connected ? 0 : CODE_NOT_CONNECTED));
    }

    public void release() {
        if (connected) {
            connected = false;
            listener.onDisConnect(null);
        }
    }

    public void destroy() {
        release();
    }

    public static class Builder {

        private final Context context;
        private BleConnectionListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setConnectionListener(BleConnectionListener listener) {
            this.listener = listener;
            return this;
        }

        public BleApiClient build() {
            return new BleApiClient(this);
        }
    }
}
