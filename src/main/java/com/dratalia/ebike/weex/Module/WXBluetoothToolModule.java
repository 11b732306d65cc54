/*
 * Bridges Weex scripts to a Bluetooth lock client. Scripts can check or enable the adapter,
 * connect by IMEI, lock and unlock, and choose the names of the global events for disconnects and
 * state changes. One BleApiClient, built lazily with this module as its connection listener, does
 * the work, and its events return through the BleConnectionListener methods. Two stored callbacks
 * span calls: connectToIMEI's is answered by onDeviceReady or onDisConnect, and
 * openBluetoothAdapter's by onActivityResult and later onDeviceReady. onActivityCreate builds the
 * client and registers an adapter state receiver, and onActivityDestroy releases both.
 */
package com.dratalia.ebike.weex.Module;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.dratalia.ebike.weex.Module.bluetoothgatt.BluetoothStateReceiver;
import com.xiaoantech.sdk.BleApiClient;
import com.xiaoantech.sdk.ble.model.BleResult;
import com.xiaoantech.sdk.callback.BleConnectionListener;
import com.xiaoantech.sdk.callback.BleResultCallback;

import java.util.HashMap;

public class WXBluetoothToolModule extends WXModule implements BleConnectionListener {

    /**
     * Links the enable prompt started in openBluetoothAdapter to its result in onActivityResult.
     */
    public static final int REQUEST_CODE = 20018;
    private BluetoothStateReceiver mReceiver;
    /**
     * Pending answer to connectToIMEI; it is cleared once answered, so it fires only once.
     */
    private JSCallback onDeviceReadyCallback;
    private JSCallback openAndConnectCallback;
    private boolean isConnect = false;
    private static final String DISCONNECT_KEY_BASE = "bluetoothDisconnect";
    private static final String STATE_CHANGE_KEY_BASE = "bluetoothStateUpdate_";
    /**
     * The global event names start as the bases and change only through the two set methods below.
     */
    private String mDisconnectKey = DISCONNECT_KEY_BASE;
    private String mStateChangeKey = STATE_CHANGE_KEY_BASE;

    private BleApiClient apiClient;

    @JSMethod
    public void bluetoothRelease() {
        Log.e("bleTool", "bluetoothRelease called");
        // Without a client there is nothing to release, and the call does nothing.
        if (apiClient != null) {
            apiClient.release();
        }
    }

    @JSMethod
    public void connectToIMEI(String imei, JSCallback callback) {
        // The callback is answered later by onDeviceReady with success or by onDisConnect with
        // fail, unless there is no client, in which case fail is sent at once.
        onDeviceReadyCallback = callback;
        Log.e("bleTool", "connect to : " + imei);
        if (apiClient != null) {
            apiClient.connect(imei);
        } else {
            HashMap<String, Object> rstInfo = new HashMap<>(1);
            rstInfo.put("result", "fail");
            if (callback != null) {
                callback.invoke(rstInfo);
                onDeviceReadyCallback = null;
            }
        }
    }

    @JSMethod
    public void getBluetoothState(JSCallback callback) {
        HashMap<String, Object> retCallback = new HashMap<>();
        Log.e("bleTool", "bluetooth state");
        // Builds the client if onActivityCreate has not, so the state can be read before any other
        // call.
        initApiClient(mWXSDKInstance.getContext());
        if (apiClient != null) {
            retCallback.put("state", apiClient.isBluetoothEnabled() ? "on" : "off");
            Log.e("bleTool", (String) retCallback.get("state"));
        } else {
            retCallback.put("state", "off");
        }

        if (callback != null) {
            callback.invoke(retCallback);
        }
    }

    public String getStateChangeKey() {
        return mStateChangeKey;
    }

    /**
     * Builds the client only once; later calls keep the existing client, even when given another
     * context.
     */
    public void initApiClient(Context context) {
        // initialize manager.
        if (apiClient == null) {
            BleApiClient.Builder builder = new BleApiClient.Builder(context);
            builder.setConnectionListener(this);
            apiClient = builder.build();
        }
    }

    @JSMethod
    public void lockOff(final JSCallback callback) {
        Log.e("bleTool", "lock off ");

        if (apiClient != null) {
            // true unlocks the device. Result code 0 maps to "success", and any other code or a
            // null result maps to "fail". Without a client the callback is never invoked.
            apiClient.setUnlocked(true, new BleResultCallback() {
                @Override
                public void onResult(BleResult result) {
                    HashMap retCallback = new HashMap();
                    retCallback.put("result", result != null && result.code == 0 ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(retCallback);
                    }
                }
            });
        }
    }

    @JSMethod
    public void lockOn(final JSCallback callback) {
        Log.e("bleTool", "lock on ");
        if (apiClient != null) {
            // false locks the device, and results map as in lockOff.
            apiClient.setUnlocked(false, new BleResultCallback() {
                @Override
                public void onResult(BleResult result) {
                    HashMap retCallback = new HashMap();
                    retCallback.put("result", result != null && result.code == 0 ? "success" : "fail");
                    if (callback != null) {
                        callback.invoke(retCallback);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        Context context = mWXSDKInstance.getContext();
        initApiClient(context);
        Log.e("bleTool", "onCreate Called");
        // The state receiver is registered only when the context is an Activity, and it is
        // constructed with this module.
        if (context instanceof Activity) {
            mReceiver = new BluetoothStateReceiver(this);
            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, stateFilter);
        }
    }

    @Override
    public void onActivityDestroy() {
        Log.e("bleTool", "onActivityDestroy called");
        if (apiClient != null) {
            apiClient.destroy();
        }

        // Only a receiver that onActivityCreate registered is unregistered.
        if (mWXSDKInstance != null && mReceiver != null) {
            mWXSDKInstance.getContext().unregisterReceiver(mReceiver);
        }

        super.onActivityDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reports "open" when the user accepted the prompt, else "off". Keep-alive leaves the
        // callback usable for the later "ready" event.
        if (requestCode == REQUEST_CODE && openAndConnectCallback != null) {
            HashMap<String, Object> rstInfo = new HashMap<>(1);
            rstInfo.put("state", resultCode == Activity.RESULT_OK ? "open" : "off");
            openAndConnectCallback.invokeAndKeepAlive(rstInfo);
        }
    }

    @Override
    public void onConnect(BluetoothDevice device) {
        // isConnect tracks only the link; readiness for commands is signalled separately by
        // onDeviceReady.
        isConnect = true;
        Log.e("bleTool", "connect Called");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // Answers a pending connectToIMEI with success, then clears it so a later ready event
        // cannot answer it again.
        if (onDeviceReadyCallback != null) {
            HashMap<String, Object> rstInfo = new HashMap<>(1);
            rstInfo.put("result", "success");
            onDeviceReadyCallback.invoke(rstInfo);
            onDeviceReadyCallback = null;
        }

        if (openAndConnectCallback != null) {
            HashMap<String, Object> rstInfo = new HashMap<>(1);
            rstInfo.put("state", "ready");
            // This is the final message to this callback, so it is invoked once more and then
            // dropped.
            openAndConnectCallback.invoke(rstInfo);
            openAndConnectCallback = null;
        }

        Log.e("bleTool", "ready Called");
    }

    @Override
    public void onDisConnect(BluetoothDevice device) {
        isConnect = false;
        // Scripts learn of the disconnect through the global event named by setDisconnectListener,
        // or bluetoothDisconnect by default.
        mWXSDKInstance.fireGlobalEventCallback(mDisconnectKey, null);
        Log.e("bleTool", "disconnect Called");
        // A connect still waiting for ready is answered with fail.
        if (onDeviceReadyCallback != null) {
            HashMap<String, Object> rstInfo = new HashMap<>(1);
            rstInfo.put("result", "fail");
            onDeviceReadyCallback.invoke(rstInfo);
            onDeviceReadyCallback = null;
        }
    }

    @JSMethod
    public void openBluetoothAdapter(JSCallback openAndConnectCallback) {
        // Stored even when no prompt is shown, so the callback can still receive "ready" from
        // onDeviceReady.
        this.openAndConnectCallback = openAndConnectCallback;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The prompt appears only when an adapter exists and is off; if Bluetooth is already on,
        // nothing is reported until a device becomes ready.
        if (adapter != null && !adapter.isEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The context must be an Activity to start the prompt, or the cast throws.
            Activity activity = (Activity) mWXSDKInstance.getContext();
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @JSMethod
    public void setDisconnectListener(String eventName) {
        Log.e("bleTool", "setDisconnectListener");
        // Each call appends to the base key, so two calls with "A" give "bluetoothDisconnectA".
        mDisconnectKey = DISCONNECT_KEY_BASE.concat(eventName);
    }

    @JSMethod
    public void setupdateStateListener(String eventNameSuffix) {
        Log.e("bleTool", "setupdateStateListener");
        // Appends to the base key like setDisconnectListener, giving the key returned by
        // getStateChangeKey.
        mStateChangeKey = STATE_CHANGE_KEY_BASE.concat(eventNameSuffix);
    }
}
