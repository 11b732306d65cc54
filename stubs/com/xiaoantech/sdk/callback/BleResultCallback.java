// Stand-in for the lock maker's BLE SDK (not served by any registry): answers a lock command.
package com.xiaoantech.sdk.callback;

import com.xiaoantech.sdk.ble.model.BleResult;

public interface BleResultCallback {

    void onResult(BleResult result);
}
