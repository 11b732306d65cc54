/*
 * Exercises the page-facing "bluetooth" module on Robolectric's Bluetooth shadows. Each test opens
 * the login page, takes its WXBluetoothModule, calls module methods with Answers callbacks, and
 * compares the answers' string forms. The tests cover the adapter (support, open, close, state,
 * the enable prompt and state broadcasts), scanning and device lists, and a GATT session with a
 * lock. The device side is played by calling the shadows' scan and GATT callbacks directly.
 */
package com.dratalia.ebike;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.dratalia.ebike.weex.Module.bluetoothgatt.BluetoothLeService;
import com.dratalia.ebike.weex.Module.bluetoothgatt.WXBluetoothModule;
import com.dratalia.ebike.weex.Utils.WXBaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.UUID;

public class BluetoothGattTest extends AppTestBase {

    /**
     * Tests also swap SERVICE and CHARACTERISTIC to provoke the not-found answers.
     */
    private static final String LOCK = "00:11:22:33:44:55";
    private static final String SERVICE = "0000fee7-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC = "0000fec8-0000-1000-8000-00805f9b34fb";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private WXBaseActivity page;
    private WXBluetoothModule ble;

    @Before
    public void openPage() throws Exception {
        shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        page = openPage(server.getAddress() + LOGIN, null, LOGIN);
        ble = (WXBluetoothModule) instanceOf(page).requireModule("bluetooth");
    }

    /**
     * Makes one module call, idles the main looper once so answers posted there arrive, and
     * returns the answers as a list string such as "[{success=true}]".
     */
    private String answer(java.util.function.Consumer<Answers> call) {
        Answers answers = new Answers();
        call.accept(answers);
        waitFor(() -> true);
        return answers.values.toString();
    }

    @Test
    public void adapterOpensAtOnceWhenOnAndPromptsWhenOff() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals("[{issupport=true}]", answer(ble::isSupportBle));
        assertEquals("[{success={\"enable\": true}}]", answer(ble::openBluetoothAdapter));
        assertEquals("[{success={\"discovering\":false,\"available\":true,\"errMsg\":\"result:ok\"}}]", answer(ble::getBluetoothAdapterState));
        // Closing twice answers success both times, and after that the state query reports an
        // initialization error instead of the adapter state.
        assertEquals("[{result=success, errorCode=0}]", answer(ble::closeBluetoothAdapter));
        assertEquals("[{result=success, errorCode=0}]", answer(ble::closeBluetoothAdapter));
        assertTrue(answer(ble::getBluetoothAdapterState).contains("error occurred when initialized"));

        // With the adapter off, opening starts ACTION_REQUEST_ENABLE and answers nothing until
        // that activity's result comes back: a cancel fails with "user canceled" and OK succeeds.
        shadowOf(adapter).setEnabled(false);
        Answers opened = new Answers();
        ble.openBluetoothAdapter(opened);
        Intent prompt = shadowOf(page).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        assertEquals("[]", opened.values.toString());
        shadowOf(page).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        assertEquals("[{fail={\"enable\": false, \"errMsg\":\"user canceled\"}}]", opened.values.toString());
        Answers enabled = new Answers();
        ble.openBluetoothAdapter(enabled);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("[{success={\"enable\": true}}]", enabled.values.toString());

        Answers states = new Answers();
        ble.onBluetoothAdapterStateChange(states);
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> states.values.size() == 1);
        assertEquals("[{discovering=false, available=true}]", states.values.toString());
    }

    @Test
    public void discoveryReportsDevicesWithTheirManufacturerData() {
        // The call comes before openBluetoothAdapter, which is why it fails; the next line opens
        // the adapter for the rest of the test.
        assertEquals("[{fail=adapter not initialized}]", answer(callback -> ble.startBluetoothDevicesDiscovery(null, callback)));
        answer(ble::openBluetoothAdapter);
        Answers found = new Answers();
        ble.onBluetoothDeviceFound(found);
        assertEquals("[{success=true}]", answer(callback -> ble.startBluetoothDevicesDiscovery(Collections.singletonList(SERVICE), callback)));
        BluetoothDevice lock = adapter.getRemoteDevice(LOCK);
        // The module is expected to have registered one LE scan callback, and the test feeds it
        // scan results as the device would.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // The page should see the first scan record's manufacturer data as "01ab10", and the
        // second record carries none, so its entry is null.
        scan.onLeScan(lock, -60, new byte[]{2, 1, 6, 4, (byte) 0xFF, 0x01, (byte) 0xAB, 0x10, 0});
        scan.onLeScan(lock, -70, new byte[]{2, 1, 6, 0});
        assertEquals("{rssi=-60, name=null, deviceId=" + LOCK + ", manufacturerData=01ab10}", found.values.get(0).toString());
        assertEquals(null, ((java.util.Map<?, ?>) found.values.get(1)).get("manufacturerData"));
        assertEquals("[{result={discovering=false, available=true}}]", answer(ble::stopBluetoothDevicesDiscovery));

        // Registers the lock as a connected GATT device so that both device lists include it.
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, lock);
        String device = "{device:{name:null,deviceId:" + LOCK + "}}";
        assertTrue(answer(ble::getBluetoothDevices).contains(device));
        assertTrue(answer(ble::getConnectedBluetoothDevices).contains(device));

        // A scan started with a null callback must still be dropped when the adapter closes,
        // leaving no LE scan callback and an unavailable state.
        ble.startBluetoothDevicesDiscovery(null, null);
        answer(ble::closeBluetoothAdapter);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals("[{result={discovering=false, available=false}}]", answer(ble::stopBluetoothDevicesDiscovery));
    }

    @Test
    public void connectsToTheLockAndReadsNotifiesAndWritesIt() throws Exception {
        // The service is built here and its binder registered for the bind intent, so binding
        // BluetoothLeService yields this instance and the shadow GATT it opens.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(page, BluetoothLeService.class),
                new ComponentName(page, BluetoothLeService.class), service.onBind(null));
        answer(ble::openBluetoothAdapter);
        Answers states = new Answers();
        ble.onBLEConnectionStateChange(states);
        Answers created = new Answers();
        Answers services = new Answers();
        // The services request is issued before the connection exists and is expected to stay
        // unanswered until discovery finishes.
        ble.createBLEConnection(LOCK, created);
        ble.getBLEDeviceServices(LOCK, services);
        waitFor(() -> true);
        assertEquals("[{success=result:ok, deviceId=" + LOCK + "}]", created.values.toString());

        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(LOCK)).getBluetoothGatts().get(0);
        BluetoothGattService lockService = new BluetoothGattService(UUID.fromString(SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic lockCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        lockService.addCharacteristic(lockCharacteristic);
        // The service is added before the connected callback so that the discovery
        // BluetoothLeService starts on connect can report it.
        shadowOf(gatt).addDiscoverableService(lockService);
        // Reporting STATE_CONNECTED makes the service broadcast the connection and start
        // discovery, which should answer the pending services request.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> services.values.size() == 1);
        assertEquals("[{connected=true, deviceId=" + LOCK + "}]", states.values.toString());
        assertEquals("[{isConnected=true, deviceId=" + LOCK + "}]", answer(ble::isBluetoothConnected));
        String list = "{services=[\"{uuid:" + SERVICE + ",isPrimary:true}\"], serviceId=" + LOCK + "}";
        assertEquals("[" + list + "]", services.values.toString());
        assertEquals("[" + list + "]", answer(callback -> ble.getBLEDeviceServices(LOCK, callback)));
        assertTrue(answer(callback -> ble.getBLEDeviceCharacteristics(SERVICE, callback)).contains("{uuid:" + CHARACTERISTIC + "}"));

        Answers values = new Answers();
        Answers changes = new Answers();
        ble.onBLECharacteristicValueChange(changes);
        // A notify request answers twice on the same callback, first with success and then with
        // each changed value, while onBLECharacteristicValueChange's callback gets only the
        // values.
        ble.notifyBLECharacteristicValueChange(LOCK, SERVICE, CHARACTERISTIC, true, values);
        lockCharacteristic.setValue("OK");
        // "OK" arrives as the hex of its bytes 0x4F 0x4B, which gives value 4F4B.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, lockCharacteristic);
        waitFor(() -> values.values.size() == 2);
        String value = "{deviceId=" + LOCK + ", value=4F4B}";
        assertEquals("[{success=result:ok}, " + value + "]", values.values.toString());
        assertEquals("[" + value + "]", changes.values.toString());
        // With the uuids swapped, no service matches, so the call fails before any characteristic
        // lookup.
        assertEquals("[{fail=not found service}]", answer(callback -> ble.notifyBLECharacteristicValueChange(LOCK, CHARACTERISTIC, SERVICE, true, callback)));

        // The hex string "01a0" is written as the two bytes 1 and 0xA0, and the check reads the
        // last bytes the shadow GATT received.
        assertEquals("[{success={errMsg=result:ok}}]", answer(callback -> ble.writeBLECharacteristicValue(LOCK, SERVICE, CHARACTERISTIC, "01a0", callback)));
        assertArrayEquals(new byte[]{1, (byte) 0xA0}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals("[{fail=not found service}]", answer(callback -> ble.writeBLECharacteristicValue(LOCK, CHARACTERISTIC, SERVICE, "01", callback)));
        assertEquals("[{fail=not found characteristic}]", answer(callback -> ble.writeBLECharacteristicValue(LOCK, SERVICE, SERVICE, "01", callback)));

        // A disconnect from the device side reaches the connection-state callback as a second
        // answer with connected false.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        waitFor(() -> states.values.size() == 2);
        assertEquals("{connected=false, deviceId=" + LOCK + "}", states.values.get(1).toString());
        assertEquals("[{result={success=result:ok, deviceId=" + LOCK + "}}]", answer(callback -> ble.closeBLEConnection(LOCK, callback)));
        assertTrue(shadowOf(gatt).isClosed());
        // Once the first close has released the connection, unbindService is made to throw as it
        // would for a connection no longer bound, and the second close should report the device as
        // not found.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        assertEquals("[{result={fail=device not found}}]", answer(callback -> ble.closeBLEConnection(LOCK, callback)));

        // Null callbacks must be accepted, and reconnecting opens a second GATT client whose
        // connected report makes the lock show as connected again.
        ble.onBLEConnectionStateChange(null);
        ble.createBLEConnection(LOCK, null);
        waitFor(() -> shadowOf(adapter.getRemoteDevice(LOCK)).getBluetoothGatts().size() == 2);
        BluetoothGatt again = shadowOf(adapter.getRemoteDevice(LOCK)).getBluetoothGatts().get(1);
        shadowOf(again).getGattCallback().onConnectionStateChange(again, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        waitFor(() -> true);
        assertEquals("[{isConnected=true, deviceId=" + LOCK + "}]", answer(ble::isBluetoothConnected));
    }
}
