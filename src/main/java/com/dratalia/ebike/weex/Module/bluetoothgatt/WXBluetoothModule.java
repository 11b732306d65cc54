/*
 * Bridges a Weex JavaScript page to Android Bluetooth Low Energy. JS calls the annotated methods
 * to open the adapter, scan, bind BluetoothLeService and connect to one device address, list
 * services and characteristics, switch notifications and write hex values. One-shot answers use
 * invoke. Listener callbacks kept in fields use invokeAndKeepAlive so they can fire many times.
 * Shared state lives in fields: mBluetoothAdapter comes from openBluetoothAdapter, which also
 * registers mGattUpdateReceiver; mBluetoothLeService is set when the bound service connects;
 * mDeviceAddress comes from createBLEConnection. Calls made before those steps mostly answer with
 * a "fail" entry.
 */
package com.dratalia.ebike.weex.Module.bluetoothgatt;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each module instance keeps its own adapter, service binding, scan state and JS callbacks, so the
 * state of one page is not shared with another instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WXBluetoothModule extends WXModule {

    /**
     * Turns the four BluetoothLeService actions and the adapter state change into JS events. It
     * receives them only while openBluetoothAdapter's registration is in place, which lasts until
     * closeBluetoothAdapter unregisters it.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d("BLE", "connected !!!!");
                // isConnected follows these events whether or not a listener from
                // onBLEConnectionStateChange is set.
                isConnected = true;
                // "connected" is sent as the string "true" or "false", not as a boolean.
                if (connectionStateChangeCallback != null) {
                    Map map = new HashMap();
                    map.put("deviceId", mDeviceAddress);
                    map.put("connected", String.valueOf(true));
                    connectionStateChangeCallback.invokeAndKeepAlive(map);
                }
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                isConnected = false;
                if (connectionStateChangeCallback != null) {
                    Map map = new HashMap();
                    map.put("deviceId", mDeviceAddress);
                    map.put("connected", String.valueOf(false));
                    connectionStateChangeCallback.invokeAndKeepAlive(map);
                }
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d("BLE", "discovered !!!!");
                // This callback is one-shot: it is answered once and then cleared, so a later
                // discovery reaches JS only if getBLEDeviceServices parks a new callback.
                if (onServiceFoundCallback != null) {
                    Map map = new HashMap();
                    List<BluetoothGattService> mList = mBluetoothLeService.getSupportedServices();
                    JSONArray jsonArray = new JSONArray();
                    for (BluetoothGattService service : mList) {
                        if (service != null)
                            jsonArray.add(toJsonString(service));
                    }
                    map.put("services", jsonArray.toString());
                    // The "serviceId" key carries the device address, the same shape that
                    // getBLEDeviceServices returns directly.
                    map.put("serviceId", mDeviceAddress);
                    onServiceFoundCallback.invoke(map);
                    onServiceFoundCallback = null;
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE
                    .equals(action)) {
                // The extra's string is turned back into bytes and printed as uppercase hex by
                // bin2hex, for example a one-character string "A" becomes "41".
                String readValue = bin2hex(intent
                        .getStringExtra(BluetoothLeService.EXTRA_DATA));
                Log.d("BLE", "read data : " + readValue);
                // The characteristic-change listener is nested here, so it fires only while
                // notifyBLECharacteristicValueChange has also left a callback. Both receive the
                // same map.
                if (notifyCharacteristicValueCallback != null) {
                    Map map = new HashMap();
                    map.put("deviceId", mDeviceAddress);
                    map.put("value", readValue);
                    notifyCharacteristicValueCallback.invokeAndKeepAlive(map);
                    if (characteristicValueChangeCallback != null)
                        characteristicValueChangeCallback.invokeAndKeepAlive(map);
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // ERROR is the fallback when the extra is missing, and it matches neither STATE_ON
                // nor STATE_OFF, so nothing is sent.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only the adapter turning fully on or off is answered, with the names that
                // getBluetoothAdapterState uses.
                if (onBluetoothAdapterChangeCallback != null
                        && (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF)) {
                    Map map = new HashMap();
                    // Unlike the connection event, "available" here is a real boolean.
                    map.put("available", state == BluetoothAdapter.STATE_ON);
                    map.put("discovering", mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering());
                    onBluetoothAdapterChangeCallback.invokeAndKeepAlive(map);
                }
            }
        }
    };
    /**
     * Gets the result of the bindService call in createBLEConnection. Once the service is
     * connected it starts the GATT connection and answers the stored mCreateConnectionCallback.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast works only when the binder is BluetoothLeService's LocalBinder. A binder of
            // any other type throws ClassCastException.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            // If initialize returns false, no result map is built and the createBLEConnection
            // callback is never answered.
            if (mBluetoothLeService.initialize()) {
                HashMap result = new HashMap();
                if (mBluetoothLeService == null
                        || TextUtils.isEmpty(mDeviceAddress)) {
                    result.put("fail", "device not found");
                } else {
                    // A true result only puts "success" in the map. isConnected changes later,
                    // when the ACTION_GATT_CONNECTED broadcast arrives.
                    if (mBluetoothLeService
                            .connect(mDeviceAddress)) {
                        result.put("success", "result:ok");
                        result.put("deviceId", mDeviceAddress);
                    } else
                        result.put("fail", "connect init fail");
                }
                // createBLEConnection stores this callback right after calling bindService, so it
                // is read here only once the connection arrives.
                if (mCreateConnectionCallback != null)
                    mCreateConnectionCallback.invoke(result);
            }
        }

        // Clearing the service makes the service, characteristic, notify and write calls report
        // failure until createBLEConnection binds again.
        public void onServiceDisconnected(ComponentName componentName) {
            isConnected = false;
            mBluetoothLeService = null;
        }
    };

    /**
     * This request code is passed to startActivityForResult and compared in
     * onActivityResult. Both must use the same value.
     */
    private static final int REQUEST_ENABLE_BT = 1000; // 开启蓝牙

    // 需要动态申请的权限
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
    };
    /**
     * Listener callbacks set by the on... methods. A null value means no listener is set, and each
     * setter replaces the previous listener.
     */
    private JSCallback connectionStateChangeCallback;
    private JSCallback characteristicValueChangeCallback;
    private JSCallback onBluetoothDeviceFoundCallBack;
    private JSCallback onBluetoothAdapterChangeCallback;
    /**
     * A parked answer for getBLEDeviceServices, used once by the services-discovered broadcast and
     * then cleared.
     */
    private JSCallback onServiceFoundCallback;
    private JSCallback openBleGrantedCallback; // 开启蓝牙回调
    /**
     * Created once and reused, so stopLeScan gets the same instance that startLeScan registered.
     */
    private WeakScanCallback scanCallback;
    private JSCallback mCreateConnectionCallback; // 建立蓝牙连接的回调
    private String mConnectBleName; // 连接的蓝牙名称
    /**
     * Set in onServiceConnected. Cleared by closeBLEConnection and onServiceDisconnected.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set by openBluetoothAdapter and set back to null by closeBluetoothAdapter. A null value
     * means the adapter is not initialized.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext = null;
    /**
     * True when startLeScan accepted a scan. Stays true until stopBluetoothDevicesDiscovery runs.
     */
    private boolean mScanning = false;
    private JSCallback notifyCharacteristicValueCallback;
    private IntentFilter intentFilter = makeGattUpdateIntentFilter();
    private boolean isConnected = false;
    /**
     * The address given to createBLEConnection. Results echo it as "deviceId" whatever deviceId
     * argument a later call passes.
     */
    private String mDeviceAddress;

    /**
     * Lists the actions mGattUpdateReceiver handles. Any other broadcast is not delivered to it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    //字符串的字节转成十六进制字符串
    private static String bin2hex(String bin) {
        // Writes each byte of the string as two uppercase hex digits, high nibble first. getBytes
        // uses the platform default charset.
        char[] digital = "0123456789ABCDEF".toCharArray();
        StringBuffer sb = new StringBuffer("");
        byte[] bs = bin.getBytes();
        int bit;
        for (int i = 0; i < bs.length; i++) {
            // Masking with 0xF0 before the shift drops the sign extension of negative bytes: byte
            // -1 gives 0xF0 >> 4 = 15, so "F" and never a negative index.
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(digital[bit]);
            bit = bs[i] & 0x0f;
            sb.append(digital[bit]);
        }
        return sb.toString();
    }

    /**
     * Fetches the instance context once and then keeps it. openBluetoothAdapter assigns mContext
     * directly instead.
     */
    private void ensureContext() {
        if (mContext == null) {
            mContext = mWXSDKInstance.getContext();
        }
    }

    /**
     * Formats bytes as lowercase two-digit hex with no separator, for example {0x12, (byte) 0xAB}
     * gives "12ab".
     */
    private static String convertBytes(byte as[]) {
        String s = "";
        String s1;
        for (int j = 0; j < as.length; j++) {
            // toHexString sign-extends negative bytes: -2 gives "fffffffe", which the check below
            // trims to "fe". A single digit such as 5 gives "5", which the check just below pads
            // to "05".
            s1 = Integer.toHexString(as[j]);
            if (s1.length() == 1)
                s1 = "0" + s1;
            if (s1.length() > 2)
                s1 = s1.substring(s1.length() - 2);
            s += s1;
        }
        return s;
    }

    /**
     * Copies count bytes from start. It throws if the range runs past src; parseFromBytes catches
     * that.
     */
    private static byte[] extractBytes(byte[] src, int start, int count) {
        byte[] result = new byte[count];
        System.arraycopy(src, start, result, 0, count);
        return result;
    }

    /**
     * Decodes ASCII hex text two characters per byte, for example "0aFF" gives {0x0A, (byte)
     * 0xFF}. Odd length throws IllegalArgumentException. A non-hex pair throws
     * NumberFormatException from parseInt.
     */
    private static byte[] hex2byte(byte[] b) {
        if ((b.length % 2) != 0)
            throw new IllegalArgumentException("长度不是偶数");
        byte[] b2 = new byte[b.length / 2];
        for (int n = 0; n < b.length; n += 2) {

            String item = new String(b, n, 2);
            // 两位一组，表示一个字节,把这样表示的16进制字符串，还原成一个字节
            b2[n / 2] = (byte) Integer.parseInt(item, 16);
        }
        return b2;
    }

    /**
     * Walks advertising structures laid out as length, type, payload, where length counts the type
     * byte. For the first type-0xFF structure it returns the first four payload bytes read as a
     * little-endian int plus a space. Example: {02 01 06 05 FF 01 00 00 00} skips the flags
     * structure, then reads 01 00 00 00 as 1 and returns "1 ". It returns null if no such
     * structure is found.
     */
    public static String parseData(byte[] data, String name) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() > 2) {
            byte length = buffer.get();
            // A zero length marks the end of the used part of the record.
            if (length == 0) break;

            byte type = buffer.get();
            length -= 1;
            switch (type) {

                case (byte) 0xFF:    // Manufacturer Specific data
                    return buffer.getInt() + " ";
                default:         // skip
                    if (length > 0) {
                        buffer.position(buffer.position() + length);
                    }
                    break;
            }
        }
        return null;
    }

    //解析蓝牙数据
    public static String parseFromBytes(byte[] advData, String str) {
        // Same walk as parseData, but it returns the whole 0xFF payload as hex. Example: {02 01 06
        // 03 FF 12 AB} skips one flags byte, then extracts 2 bytes and returns "12ab". It returns
        // null when no 0xFF field is found or advData is null.
        byte[] data = null;
        if (advData != null) {
            int offset = 0;
            try {
                while (offset < advData.length) {
                    // Masking gives a length from 0 to 255 instead of a negative byte value.
                    int fieldLen = advData[offset++] & 0xff;
                    if (fieldLen == 0) {
                        break;
                    }
                    int fieldName = advData[offset++] & 0xff;
                    switch (fieldName) {
                        case 0xff: // 自定义类型
                            data = extractBytes(advData, offset, fieldLen - 1);
                            return convertBytes(data);
                        default:
                            // fieldLen includes the type byte already read, so only fieldLen - 1
                            // payload bytes are skipped.
                            offset += (fieldLen - 1);
                            break;
                    }
                }
            } catch (Exception e) {
                // A record whose field runs past the array end lands here by an index or arraycopy
                // exception, and the method returns null.
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds brace text with unquoted keys and values, such as
     * {device:{name:Bike,deviceId:AA:BB:CC:DD:EE:FF}}. A null name is written as "null". The
     * caller adds it to a JSONArray as a string, so it ends up as a quoted string element.
     */
    private String toJsonString(final BluetoothDevice device) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("device:").append("{");
        sb.append("name:").append(device.getName()).append(",");
        sb.append("deviceId:").append(device.getAddress());
        sb.append("}").append("}");
        return sb.toString();
    }

    private String toJsonString(final BluetoothGattCharacteristic characteristic) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("uuid:").append(characteristic.getUuid());
        sb.append("}");
        return sb.toString();
    }

    /**
     * isPrimary is true only for SERVICE_TYPE_PRIMARY. Any other type gives false.
     */
    private String toJsonString(final BluetoothGattService service) {
        StringBuilder sb = new StringBuilder("{");
        sb.append("uuid:").append(service.getUuid()).append(",");
        sb.append("isPrimary:").append(service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sb.append("}");
        return sb.toString();
    }

    /**
     * Disconnects and closes the GATT session through the service, then unbinds it. The callback
     * gets "result" holding Map text such as "{success=result:ok, deviceId=...}".
     */
    @JSMethod
    public void closeBLEConnection(String deviceId, JSCallback cb) {
        HashMap result = new HashMap();
        Map map = new HashMap();
        if (mBluetoothLeService == null) {
            map.put("fail", "device not found");
        } else {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            map.put("success", "result:ok");
            map.put("deviceId", mDeviceAddress);
        }
        ensureContext();
        // unbindService throws IllegalArgumentException if mServiceConnection is not bound, so
        // only the service that createBLEConnection bound is unbound, and then dropped.
        if (mContext != null && mBluetoothLeService != null) {
            mContext.unbindService(mServiceConnection);
            mBluetoothLeService = null;
            isConnected = false;
        }
        if (cb != null) {
            result.put("result", map.toString());
            cb.invoke(result);
        }
    }

    /**
     * Stops classic discovery and any LE scan, unregisters the broadcast receiver and drops the
     * adapter. A later openBluetoothAdapter fetches the adapter and registers the receiver again.
     */
    @JSMethod
    public void closeBluetoothAdapter(JSCallback cb) {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        // Stops an LE scan still running.
        stopBluetoothDevicesDiscovery(null);
        // openBluetoothAdapter set mContext and registered the receiver when it got the adapter.
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        if (mBluetoothAdapter != null)
            mContext.getApplicationContext().unregisterReceiver(mGattUpdateReceiver);
        // From here on, scan, service and characteristic calls report that the adapter is not
        // initialized.
        mBluetoothAdapter = null;
        if (cb != null) {
            isConnected = false;
            Map result = new HashMap();
            result.put("result", "success");
            // errorCode is the string "0", not a number.
            result.put("errorCode", "0");
            cb.invoke(result);
        }
    }

    /**
     * An empty deviceId skips the binding, so the stored callback is not answered by this call.
     */
    @JSMethod
    public void createBLEConnection(String deviceId, JSCallback cb) {
        ensureContext();
        if (!TextUtils.isEmpty(deviceId)) {
            mDeviceAddress = deviceId;
            Intent gattServiceIntent = new Intent(mContext,
                    BluetoothLeService.class);
            // BIND_AUTO_CREATE starts the service if needed. The outcome arrives later in
            // mServiceConnection.onServiceConnected.
            mContext.bindService(gattServiceIntent, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        mCreateConnectionCallback = cb;
    }

    /**
     * Answers only when the adapter is open, neither a classic discovery nor an LE scan is
     * running, and the service is bound. Otherwise it reports "device not connect".
     */
    @JSMethod
    public void getBLEDeviceCharacteristics(String serviceId, JSCallback cb) {
        HashMap result = new HashMap();
        HashMap serviceResult = new HashMap();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()
                && !mScanning && mBluetoothLeService != null) {
            if (TextUtils.isEmpty(serviceId))
                serviceResult.put("fail", "service can't be null");
            else {
                // serviceId is passed as given to the service's getCharacteristics, and null
                // entries are skipped below.
                List<BluetoothGattCharacteristic> mList = mBluetoothLeService.getCharacteristics(serviceId);
                JSONArray jsonArray = new JSONArray();
                for (BluetoothGattCharacteristic characteristic : mList) {
                    if (characteristic != null)
                        jsonArray.add(toJsonString(characteristic));
                }
                serviceResult.put("characteristics", jsonArray.toString());
                serviceResult.put("errMsg", "result:ok");
            }
        } else {
            serviceResult.put("fail", "device not connect");
        }
        // "result" holds the Map.toString() text of serviceResult, the list or the failure.
        result.put("result", serviceResult.toString());
        result.put("deviceId", mDeviceAddress);
        result.put("serviceId", serviceId);
        if (cb != null) {
            cb.invoke(result);
        }

    }

    /**
     * With the adapter open, no scan running and the service bound, it answers at once from the
     * service's list. Otherwise the callback is parked and answered by the next
     * services-discovered broadcast in the same map shape.
     */
    @JSMethod
    public void getBLEDeviceServices(String deviceId, JSCallback cb) {
        Map result = new HashMap();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isDiscovering()
                && !mScanning && mBluetoothLeService != null) {
            List<BluetoothGattService> mList = mBluetoothLeService.getSupportedServices();
            JSONArray jsonArray = new JSONArray();
            for (BluetoothGattService service : mList) {
                if (service != null)
                    jsonArray.add(toJsonString(service));
            }
            result.put("services", jsonArray.toString());
            result.put("serviceId", mDeviceAddress);
            if (cb != null) {
                cb.invoke(result);
            }
        } else {
            // A new call here replaces any callback already parked, so only the latest one is
            // answered.
            onServiceFoundCallback = cb;
        }
    }

    /**
     * "success" holds JSON text such as
     * {"discovering":false,"available":true,"errMsg":"result:ok"}. available is true only when the
     * adapter exists and reports STATE_ON.
     */
    @JSMethod
    public void getBluetoothAdapterState(JSCallback cb) {

        JSONObject jsonObject = new JSONObject();
        Map result = new HashMap();
        try {
            jsonObject.put("discovering", mBluetoothAdapter != null
                    && mBluetoothAdapter.isDiscovering());
            jsonObject.put(
                    "available",
                    mBluetoothAdapter != null
                            && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
            jsonObject.put("errMsg", mBluetoothAdapter != null ? "result:ok"
                    : "error occurred when initialized");
        } catch (JSONException e) {
            e.printStackTrace();
            result.put("fail", "exception : " + e.getMessage());
        }
        if (cb != null) {
            if (!result.containsKey("fail")) {
                result.put("success", jsonObject.toString());
            }
            cb.invoke(result);
        }

    }

    /**
     * Asks for GATT devices in all four connection states, so the list covers every GATT device
     * the manager reports. Each device is written by toJsonString(BluetoothDevice).
     */
    @JSMethod
    public void getBluetoothDevices(JSCallback cb) {

        BluetoothManager mBluetoothManager = (BluetoothManager) mWXSDKInstance
                .getContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        Map result = new HashMap();
        if (mBluetoothManager != null) {
            List<BluetoothDevice> devices = mBluetoothManager
                    .getDevicesMatchingConnectionStates(
                            BluetoothProfile.GATT,
                            new int[]{BluetoothProfile.STATE_CONNECTED,
                                    BluetoothProfile.STATE_CONNECTING,
                                    BluetoothProfile.STATE_DISCONNECTED,
                                    BluetoothProfile.STATE_DISCONNECTING});
            JSONArray jsonArray = new JSONArray();
            for (BluetoothDevice device : devices) {
                if (device != null)
                    jsonArray.add(toJsonString(device));
            }
            result.put("result", jsonArray.toString());
            result.put("errMsg", "result:ok");
        } else {
            // Without a manager, "result" is "{}" rather than array text, and errMsg gives the
            // reason.
            result.put("result", "{}");
            result.put("errMsg", "can't get ble manager");
        }
        if (cb != null) {
            cb.invoke(result);
        }
    }

    /**
     * Same shape as getBluetoothDevices, but only GATT devices in the connected state are listed.
     */
    @JSMethod
    public void getConnectedBluetoothDevices(JSCallback cb) {
        BluetoothManager mBluetoothManager = (BluetoothManager) mWXSDKInstance
                .getContext()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        Map result = new HashMap();
        if (mBluetoothManager != null) {
            List<BluetoothDevice> devices = mBluetoothManager
                    .getConnectedDevices(BluetoothProfile.GATT);
            JSONArray jsonArray = new JSONArray();
            for (BluetoothDevice device : devices) {
                if (device != null)
                    jsonArray.add(toJsonString(device));
            }
            result.put("result", jsonArray.toString());
            result.put("errMsg", "result:ok");
        } else {
            result.put("result", "{}");
            result.put("errMsg", "can't get ble manager");
        }
        if (cb != null) {
            cb.invoke(result);
        }
    }

    /**
     * isConnected is whatever the last broadcast or close call left. cb is used without a null
     * check, so it must be given.
     */
    @JSMethod
    public void isBluetoothConnected(JSCallback cb) {
        Map result = new HashMap();
        result.put("isConnected", isConnected);
        result.put("deviceId", mDeviceAddress);
        cb.invoke(result);
    }

    /**
     * result starts at 1 and becomes 0 only when the API level is at least 18 and the device
     * reports the BLE feature. JS receives that as the boolean "issupport".
     */
    @JSMethod
    public void isSupportBle(JSCallback cb) {
        int result = 1;
        // Use this check to determine whether BLE is supported on the device.
        // Then you can
        // selectively disable BLE-related features.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && mWXSDKInstance
                .getContext()
                .getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE)) {
            result = 0;
        }
        HashMap support = new HashMap();
        support.put("issupport", (result == 0));
        if (cb != null) {
            cb.invoke(support);
        }
    }

    /**
     * Enables notification only when state is true and the characteristic has PROPERTY_NOTIFY.
     * Every other case, including a characteristic without that flag, turns notification off and
     * still reports "success".
     */
    @JSMethod
    public void notifyBLECharacteristicValueChange(String deviceId,
                                                   String serviceId, String characteristicId, boolean state,
                                                   JSCallback cb) {
        HashMap result = new HashMap();
        if (mBluetoothLeService != null) {
            BluetoothGattService service = mBluetoothLeService
                    .getService(serviceId);
            if (service == null)
                result.put("fail", "not found service");
            else {
                // UUID.fromString throws IllegalArgumentException on text that is not a UUID.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID
                        .fromString(characteristicId));
                if (characteristic == null)
                    result.put("fail", "not found characteristic");
                else {
                    final int charaProp = characteristic.getProperties();
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0 && state)
                        mBluetoothLeService.setNotification(characteristic,
                                true);
                    else
                        mBluetoothLeService.setNotification(characteristic,
                                false);
                    result.put("success", "result:ok");
                }
            }
        } else {
            result.put("fail", "ble not connected");
        }
        // The callback is stored even when the lookup failed. Later data broadcasts then go to it.
        notifyCharacteristicValueCallback = cb;
        // Kept alive: the same callback then receives the notified values.
        if (cb != null)
            cb.invokeAndKeepAlive(result);
    }

    /**
     * Fires only for data broadcasts that arrive while a notify callback is also stored.
     */
    @JSMethod
    public void onBLECharacteristicValueChange(JSCallback cb) {
        characteristicValueChangeCallback = cb;
    }

    @JSMethod
    public void onBLEConnectionStateChange(JSCallback cb) {
        connectionStateChangeCallback = cb;
    }

    /**
     * Gets {available, discovering} only when the adapter reaches STATE_ON or STATE_OFF, and only
     * while the receiver is registered.
     */
    @JSMethod
    public void onBluetoothAdapterStateChange(JSCallback cb) {
        onBluetoothAdapterChangeCallback = cb;
    }

    /**
     * Used by WeakScanCallback for every scan result until it is replaced.
     */
    @JSMethod
    public void onBluetoothDeviceFound(JSCallback cb) {
        onBluetoothDeviceFoundCallBack = cb;
    }

    //回调开启蓝牙提示框的结果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Enable is true only when the user accepted the enable prompt (RESULT_OK).
        if (requestCode == REQUEST_ENABLE_BT) {
            boolean enable = resultCode == Activity.RESULT_OK;
            // openBluetoothAdapter stores this callback after starting the enable prompt. Here it
            // is answered with invoke, once.
            if (openBleGrantedCallback != null) {
                HashMap map = new HashMap();
                if (enable) {
                    map.put("success", "{\"enable\": true}");
                } else {
                    map.put("fail", "{\"enable\": false, \"errMsg\":\"user canceled\"}");
                }
                openBleGrantedCallback.invoke(map);
            }
        }
    }

    /**
     * Asks for the Bluetooth and coarse-location permissions through Dexter. Only when all are
     * granted does it fetch the adapter, register the receiver and answer; if any is denied, the
     * callback is not invoked.
     */
    @JSMethod
    public void openBluetoothAdapter(final JSCallback callback) {

        // The context is cast to Activity for Dexter and startActivityForResult, so the Weex
        // instance must run in an Activity.
        mContext = mWXSDKInstance.getContext();

        //初始化蓝牙权限
        Dexter.withActivity((Activity) mContext)
                .withPermissions(
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report != null && report.areAllPermissionsGranted()) {
                            // The adapter is fetched and the receiver registered only while
                            // mBluetoothAdapter is null, so repeated calls do not register twice.
                            if (mBluetoothAdapter == null) {
                                //1-初始化BluetoothAdapter，适用API18及以上
                                final BluetoothManager mBluetoothManager = (BluetoothManager) mWXSDKInstance
                                        .getContext()
                                        .getSystemService(Context.BLUETOOTH_SERVICE);
                                // getAdapter returns null on a device without Bluetooth, which
                                // leads to "get adapter fail".
                                mBluetoothAdapter = mBluetoothManager.getAdapter();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    // From API 33 a receiver must be registered with an export
                                    // flag. System broadcasts such as ACTION_STATE_CHANGED are
                                    // still delivered to a not-exported receiver.
                                    mContext.getApplicationContext().registerReceiver(mGattUpdateReceiver,
                                            intentFilter, Context.RECEIVER_NOT_EXPORTED);
                                } else {
                                    mContext.getApplicationContext().registerReceiver(mGattUpdateReceiver,
                                            intentFilter);
                                }
                            }

                            Map map = new HashMap();
                            if (mBluetoothAdapter == null) {
                                map.put("fail", "get adapter fail");
                                if (callback != null) callback.invoke(map);
                            } else {
                                // With Bluetooth off, the system prompt opens and the answer
                                // arrives in onActivityResult under REQUEST_ENABLE_BT.
                                if (!mBluetoothAdapter.isEnabled()) {
                                    //2-如果蓝牙未开启 , 弹出启用蓝牙的提示框
                                    Intent bleRequest = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    ((Activity) mContext).startActivityForResult(bleRequest, REQUEST_ENABLE_BT);
                                } else { //3-如果蓝牙已经开启,直接回调开启成功事件
                                    map.put("success", "{\"enable\": true}");
                                    if (callback != null) callback.invoke(map);
                                }
                                openBleGrantedCallback = callback; //保存回调,用于用户主动开启蓝牙后回调
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                    }
                }).check();
    }

    /**
     * Starts an LE scan whose results go through WeakScanCallback to
     * onBluetoothDeviceFoundCallBack. A null or empty list passes a null filter, so every
     * advertising device is reported.
     */
    @JSMethod
    public void startBluetoothDevicesDiscovery(List<Object> serviceUUIDs, JSCallback cb) {

        HashMap result = new HashMap();
        if (mBluetoothAdapter != null) {
            if (scanCallback == null) {
                scanCallback = new WeakScanCallback(this);
            }
            List<UUID> serList = null;
            if (serviceUUIDs != null && serviceUUIDs.size() > 0) {
                serList = new LinkedList<UUID>();
                // Each element is treated as a UUID string, and UUID.fromString throws on
                // malformed text.
                for (String uuid : (List<String>) (Object) serviceUUIDs) {
                    serList.add(UUID.fromString(uuid));
                }
            }
            mScanning = mBluetoothAdapter
                    .startLeScan(
                            serList != null ? serList.toArray(new UUID[0]) : null,
                            scanCallback);
            // "success" is "true" or "false", depending on whether startLeScan accepted the scan.
            result.put("success", String.valueOf(mScanning));
        } else {
            result.put("fail", "adapter not initialized");
        }
        if (cb != null) {
            cb.invoke(result);
        }
    }

    /**
     * closeBluetoothAdapter also calls this with a null callback, to stop a scan before dropping
     * the adapter.
     */
    @JSMethod
    public void stopBluetoothDevicesDiscovery(JSCallback cb) {

        if (mScanning || (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering())) {
            mBluetoothAdapter.stopLeScan(scanCallback);
            mScanning = false;
        }
        if (cb != null) {
            Map result = new HashMap();
            Map statusResult = new HashMap();
            statusResult.put("discovering", mBluetoothAdapter != null
                    && mBluetoothAdapter.isDiscovering());
            statusResult.put(
                    "available",
                    mBluetoothAdapter != null
                            && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
            // "result" holds Map text such as "{discovering=false, available=true}".
            result.put("result", statusResult.toString());
            cb.invoke(result);
        }
    }

    /**
     * value is hex text, for example "A5010F" is sent as bytes A5 01 0F. An odd length or a
     * non-hex pair throws inside hex2byte.
     */
    @JSMethod
    public void writeBLECharacteristicValue(String deviceId, String serviceId,
                                            String characteristicId, String value, JSCallback cb) {
        HashMap result = new HashMap();
        HashMap writeResult = new HashMap();
        Log.d("writeCmd", deviceId);
        Log.d("writeCmd", serviceId);
        Log.d("writeCmd", characteristicId);
        if (mBluetoothLeService == null)
            result.put("fail", "device is not connect");
        else {
            BluetoothGattService service = mBluetoothLeService
                    .getService(serviceId);
            if (service == null)
                result.put("fail", "not found service");
            else {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID
                        .fromString(characteristicId));
                if (characteristic == null)
                    result.put("fail", "not found characteristic");
                else {
                    // The write type is switched to no-response before the property check, so it
                    // changes even when the write is refused below.
                    if (characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                        characteristic
                                .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                    final int charaProp = characteristic.getProperties();
                    // Either write property is enough, and the write is then sent without a
                    // response.
                    if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0) {
                        characteristic.setValue(hex2byte(value.getBytes()));
                        mBluetoothLeService.writeCharacteristic(characteristic);
                        writeResult.put("errMsg", "result:ok");
                        // "success" holds Map text such as "{errMsg=result:ok}".
                        result.put("success", writeResult.toString());
                    } else {
                        result.put("fail", "characteristic can't write");
                    }
                }
            }
        }
        if (cb != null)
            cb.invoke(result);
    }

    /**
     * Holds the module only weakly, so the adapter's reference to this scan callback does not keep
     * the module alive. After the module is collected, scan results are dropped.
     */
    private static class WeakScanCallback implements BluetoothAdapter.LeScanCallback {

        private WeakReference<WXBluetoothModule> moduleRef;

        public WeakScanCallback(WXBluetoothModule module) {
            moduleRef = new WeakReference<WXBluetoothModule>(module);
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (moduleRef != null && moduleRef.get() != null) {
                WXBluetoothModule mModule = moduleRef.get();
                if (mModule.onBluetoothDeviceFoundCallBack != null) {
                    HashMap result = new HashMap();
                    result.put("deviceId", device.getAddress());
                    result.put("name", device.getName());
                    result.put("rssi", String.valueOf(rssi));
                    // manufacturerData is the hex of the first 0xFF advertising field, or null
                    // when there is none. rssi is sent as a string.
                    result.put("manufacturerData", parseFromBytes(scanRecord, device.getName()));
                    mModule.onBluetoothDeviceFoundCallBack.invokeAndKeepAlive(result);
                }
            }
        }
    }
}
