// Stand-in for the lock maker's BLE SDK (not served by any registry): the result of a lock command, 0 for success.
package com.xiaoantech.sdk.ble.model;

public class BleResult {

    public final int code;

    public BleResult(int code) {
        this.code = code;
    }
}
