/*
 * Forwards adapter state broadcasts to a WXBluetoothToolModule's page as a global event, named by
 * the module's getStateChangeKey, with state "on" or "off".
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dratalia.ebike.weex.Module.WXBluetoothToolModule;

import java.util.HashMap;

/**
 * Hands Bluetooth turning on or off to the module's page, under the module's state-change key.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    private final WXBluetoothToolModule module;

    public BluetoothStateReceiver(WXBluetoothToolModule module) {
        this.module = module;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Transitional states, and a missing extra (which reads as ERROR), fire nothing.
        if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("state", state == BluetoothAdapter.STATE_ON ? "on" : "off");
            module.mWXSDKInstance.fireGlobalEventCallback(module.getStateChangeKey(), params);
        }
    }
}
