/*
 * Checks the receiver for AT commands. command() sends a request broadcast with the command text,
 * lets the main looper deliver it and returns the responses a listener in the given context
 * received. That listener is registered for one call only, so responses never carry over between
 * calls. Paired devices are set through the adapter shadow, with names set on each device's
 * shadow.
 */
package com.sec.android.app.bluetoothtest.att;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTestBroadcastReceiverATTTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Sends the command as the AT tool does; the responses it gets. */
    private List<String> command(String command) {
        return command(app, command);
    }

    /** The responses that a listener in the given app's context gets. */
    private List<String> command(Context app, String command) {
        List<String> responses = new ArrayList<>();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(intent.getStringExtra("response"));
            }
        };
        app.registerReceiver(listener, new IntentFilter("com.samsung.intent.action.BCS_RESPONSE"));
        app.sendBroadcast(new Intent("com.samsung.intent.action.BCS_REQUEST").putExtra("command", command));
        ShadowLooper.idleMainLooper();
        app.unregisterReceiver(listener);
        return responses;
    }

    private BluetoothDevice paired(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void answersNamePairedDevicesAndState() {
        adapter.setName("Test phone");
        // LinkedHashSet fixes the order, Headset then Watch, and the index commands below rely on
        // it.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        bonded.add(paired("00:11:22:33:44:01", "Headset"));
        bonded.add(paired("00:11:22:33:44:02", "Watch"));
        shadowOf(adapter).setBondedDevices(bonded);

        assertEquals(List.of("Test phone"), command("AT+CBLTH=NM"));
        // Commands are matched regardless of case, and NR answers the number of paired devices.
        assertEquals(List.of("2"), command("at+cblth=nr"));
        // The index is zero-based: 1 is the second device, Watch. Index 2 is past the end and
        // answers 0.
        assertEquals(List.of("Watch"), command("AT+CBLTH=1,NM"));
        assertEquals(List.of("0"), command("AT+CBLTH=2,NM"));

        assertEquals(List.of("OFF"), command("AT+BTVALUE"));
        // BTVALUE reports the adapter state at the moment the command arrives.
        adapter.enable();
        assertEquals(List.of("ON"), command("AT+BTVALUE"));
    }

    @Test
    public void appsWithoutBluetoothPermissionHearNoAnswer() throws Exception {
        // A package that requests no permissions. A listener in its context must get no response,
        // not even to the state query.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Context otherApp = app.createPackageContext(other.packageName, 0);
        adapter.setName("Test phone");

        assertEquals(List.of(), command(otherApp, "AT+CBLTH=NM"));
        assertEquals(List.of(), command(otherApp, "AT+BTVALUE"));
    }

    @Test
    public void malformedCommandsGetNoAnswer() {
        // Each of these is close to a valid command but must be ignored: an empty argument, an
        // index that is not a number, NR with an index, and BTVALUE with a trailing question mark.
        assertEquals(List.of(), command("AT+CBLTH="));
        assertEquals(List.of(), command("AT+CBLTH=X,NM"));
        assertEquals(List.of(), command("AT+CBLTH=1,NR"));
        assertEquals(List.of(), command("AT+BTVALUE?"));
    }
}
