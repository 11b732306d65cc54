/*
 * Checks the Bluetooth module that a rendered map page obtains by name. Its state answers follow
 * the default adapter's enabled flag. Opening prompts the user to enable Bluetooth and then allows
 * the connect and lock commands, while with Bluetooth off both answer fail. Each test sets the
 * shadow adapter's state, renders the page, then calls module methods with an Answers collector
 * whose values are compared as list text. Events the module fires land in the page instance's
 * fired-event list as "name data" strings.
 */
package com.dratalia.ebike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.dratalia.ebike.weex.Module.WXBluetoothToolModule;
import com.dratalia.ebike.weex.Utils.WXBaseActivity;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;

public class BluetoothToolTest extends AppTestBase {

    /**
     * Set by openMap, so every test that reads page or tool calls openMap first or assigns them
     * itself.
     */
    private WXBaseActivity page;
    private WXBluetoothToolModule tool;

    /** The map page, whose bundle requires the module, rendered. */
    private void openMap(boolean bluetoothOn) throws Exception {
        // Set before rendering, so the adapter state is already in place when the page first
        // reaches the module.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        page = openPage(server.getAddress() + MAP, null, MAP);
        // requireModule returns the instance created once for this page, so the test drives the
        // same module object the rendered bundle uses.
        tool = (WXBluetoothToolModule) instanceOf(page).requireModule("bluetoothTool");
    }

    /**
     * Runs one module call against a fresh collector and returns its values as list text: one
     * answer map {state=on} gives "[{state=on}]", and a call that answers nothing gives "[]".
     */
    private String answer(java.util.function.Consumer<Answers> call) {
        Answers answers = new Answers();
        call.accept(answers);
        return answers.values.toString();
    }

    @Test
    public void stateFollowsTheAdapter() throws Exception {
        openMap(true);
        assertEquals("[{state=on}]", answer(tool::getBluetoothState));
        // The adapter is switched off without reopening the page, so the second answer shows the
        // state is read on each call.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("[{state=off}]", answer(tool::getBluetoothState));
    }

    @Test
    public void openPromptsThenConnectsAndUnlocks() throws Exception {
        openMap(false);
        // Kept for the whole test because the module keeps answering it: after connecting it also
        // receives a ready state.
        Answers open = new Answers();
        tool.openBluetoothAdapter(open);
        // With Bluetooth off, opening starts the system enable request instead of answering at
        // once.
        Intent prompt = shadowOf(page).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        // The adapter is enabled before the result is delivered, as it would be if the user
        // accepted, and only then is open answered.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(page).receiveResult(prompt, Activity.RESULT_OK, null);
        assertEquals("[{state=open}]", open.values.toString());

        assertEquals("[{result=success}]", answer(callback -> tool.connectToIMEI("866000000000001", callback)));
        assertEquals("[{state=open}, {state=ready}]", open.values.toString());
        assertEquals("[{result=success}]", answer(tool::lockOff));
        assertEquals("[{result=success}]", answer(tool::lockOn));
    }

    @Test
    public void connectFailsWithBluetoothOffAndLockCommandsFail() throws Exception {
        openMap(false);
        // With a disconnect listener named "Map", the failed connect fires an event named
        // bluetoothDisconnectMap with no data.
        tool.setDisconnectListener("Map");
        assertEquals("[{result=fail}]", answer(callback -> tool.connectToIMEI("866000000000001", callback)));
        assertTrue(instanceOf(page).getFiredEvents().contains("bluetoothDisconnectMap null"));
        assertEquals("[{result=fail}]", answer(tool::lockOff));
        assertEquals("[{result=fail}]", answer(tool::lockOn));
    }

    @Test
    public void pageRequiringTheModuleAfterItsRenderCloses() throws Exception {
        // Unlike openMap, the module is required only after rendering, so it joins the instance's
        // module map late, and destroying the page must still complete.
        page = openPage(server.getAddress() + LOGIN, null, LOGIN);
        instanceOf(page).requireModule("bluetoothTool");
        controllerOf(page).pause().stop().destroy();
        assertTrue(page.isDestroyed());
    }

    @Test
    public void bluetoothTurningOffAndReleaseReachThePage() throws Exception {
        openMap(true);
        tool.setupdateStateListener("Map");
        tool.setDisconnectListener("Map");
        // Null callback: only the fired events are checked here.
        tool.connectToIMEI("866000000000001", null);
        // Simulates the system broadcast for Bluetooth going off, which the state listener turns
        // into bluetoothStateUpdate_Map with {state=off}.
        page.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor(() -> true);
        // Releasing after a connect fires the disconnect event at the page.
        tool.bluetoothRelease();
        WXSDKInstance instance = instanceOf(page);
        assertTrue(instance.getFiredEvents().contains("bluetoothStateUpdate_Map {state=off}"));
        assertTrue(instance.getFiredEvents().contains("bluetoothDisconnectMap null"));
    }
}
