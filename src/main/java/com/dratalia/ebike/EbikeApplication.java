/*
 * Registers six Weex modules with the engine as the app process starts, each under the name that
 * pages pass to requireModule, such as "event" or "bluetooth".
 */
package com.dratalia.ebike;

import android.app.Application;

import com.dratalia.ebike.weex.Module.WXAliPayModule;
import com.dratalia.ebike.weex.Module.WXBluetoothToolModule;
import com.dratalia.ebike.weex.Module.WXEventModule;
import com.dratalia.ebike.weex.Module.WXHttpModule;
import com.dratalia.ebike.weex.Module.WXToastModule;
import com.dratalia.ebike.weex.Module.bluetoothgatt.WXBluetoothModule;
import com.taobao.weex.WXSDKEngine;

/**
 * Registers the app's Weex modules under the names its pages call them by.
 */
public class EbikeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity is created, so every page finds these
        // names already registered.
        WXSDKEngine.registerModule("event", WXEventModule.class);
        WXSDKEngine.registerModule("http", WXHttpModule.class);
        WXSDKEngine.registerModule("toast", WXToastModule.class);
        WXSDKEngine.registerModule("aliPay", WXAliPayModule.class);
        WXSDKEngine.registerModule("bluetoothTool", WXBluetoothToolModule.class);
        WXSDKEngine.registerModule("bluetooth", WXBluetoothModule.class);
    }
}
