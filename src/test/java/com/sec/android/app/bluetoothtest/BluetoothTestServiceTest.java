/*
 * Tests the service that a request broadcast triggers. request() sends the broadcast, lets the app
 * start the service and replays that start into a single ServiceController. It then returns the
 * result strings broadcast back since the last read. The service is created once per test and
 * keeps its state between requests, so a scan or timer begun by one command can be answered or
 * cancelled by a later one. after() moves the main looper clock forward to fire such timers, and
 * the chip holds the packet counts that end commands answer with.
 */
package com.sec.android.app.bluetoothtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import stubs.ShadowBluetoothChip;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTestServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ShadowBluetoothChip chip = Shadow.extract(adapter);
    /**
     * Only created here. Every request() runs onStartCommand on this same instance, with start id
     * 1.
     */
    private final ServiceController<BluetoothTestService> service = Robolectric.buildService(BluetoothTestService.class).create();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the result extra of every response broadcast in arrival order,
                // whichever command caused it.
                results.add(intent.getStringExtra("result"));
            }
        }, new IntentFilter("com.sec.factory.intent.ACTION_BT_SERVICE_RESPONSE"));
    }

    /** Sends the request as the factory tool does and runs the service start it causes; the answers since. */
    private List<String> request(int cmdId, String btAddr) {
        app.sendBroadcast(new Intent("com.sec.android.app.bluetoothtest.BT_SERVICE_REQUEST")
                .putExtra("CMDID", cmdId).putExtra("BTADDR", btAddr));
        ShadowLooper.idleMainLooper();
        // Throws NullPointerException if the request started no service. Each call consumes one
        // started intent, so requests and starts stay paired.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(cmdId, started.getIntExtra("CMDID", -1));
        assertEquals(btAddr, started.getStringExtra("BTADDR"));
        service.withIntent(started).startCommand(0, 1);
        return answers();
    }

    private List<String> request(int cmdId) {
        return request(cmdId, null);
    }

    private List<String> answers() {
        ShadowLooper.idleMainLooper();
        List<String> answers = new ArrayList<>(results);
        results.clear();
        return answers;
    }

    private List<String> after(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return answers();
    }

    private void bluetoothOn() {
        adapter.enable();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void onDiscoverableAndOff() {
        // The adapter starts off, so command 1 must turn it on, answer ON and make it discoverable
        // for 120 s. Command 0 keeps it on but sets the timeout to zero.
        assertEquals(List.of("ON"), request(1));
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        assertEquals(Duration.ofSeconds(120), adapter.getDiscoverableTimeout());

        assertEquals(List.of("ON"), request(0));
        assertEquals(Duration.ZERO, adapter.getDiscoverableTimeout());

        assertEquals(List.of("OFF"), request(2));
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        // Command 2 answers OFF even when Bluetooth is already off.
        assertEquals(List.of("OFF"), request(2));

        bluetoothOn();
        // From connectable only, command 10 must give no answer but make the adapter discoverable
        // with no timeout.
        adapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        assertEquals(List.of(), request(10));
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        assertEquals(Duration.ZERO, adapter.getDiscoverableTimeout());
    }

    @Test
    public void discoveryAndLeScanFindOrTimeOut() {
        bluetoothOn();
        assertEquals(List.of(), request(3));
        assertTrue(adapter.isDiscovering());
        // The found broadcast carries no device, so any ACTION_FOUND counts as a find, and
        // discovery must then be cancelled.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND));
        assertEquals(List.of("FOUND"), answers());
        assertFalse(adapter.isDiscovering());

        request(3);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(List.of("NOT FOUND"), answers());

        assertEquals(List.of(), request(4));
        // Command 4 answers nothing at once and reports NOT FOUND once 10 s pass without a find.
        // Command 6 below does the same for an LE scan.
        assertEquals(List.of("NOT FOUND"), after(Duration.ofSeconds(10)));

        request(5);
        // Calls the single LE scan callback the service registered. A find must answer FOUND and
        // unregister the callback.
        chip.getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, new byte[0]);
        assertEquals(List.of("FOUND"), answers());
        assertTrue(chip.getLeScanCallbacks().isEmpty());

        request(6);
        assertEquals(List.of("NOT FOUND"), after(Duration.ofSeconds(10)));

        // Command 7 must stop a running search: discovery and LE scans end, and the pending 10 s
        // timeout sends nothing.
        request(4);
        assertEquals(List.of(), request(7));
        assertFalse(adapter.isDiscovering());
        assertTrue(chip.getLeScanCallbacks().isEmpty());
        assertEquals(List.of(), after(Duration.ofSeconds(10)));
    }

    @Test
    public void testCommandsReachTheChipAndTheirEndsAnswerTheCount() {
        bluetoothOn();
        request(15);
        assertEquals("leTestMode[2, 19, 1]", chip.lastCommand());
        request(28);
        assertEquals("leTestMode[1, 39, -1]", chip.lastCommand());
        chip.setPacketCount(812);
        // The answer 812 can only come from the chip's LE end broadcast, which it sends only for
        // leTestMode with mode 3, so command 29 must send that.
        assertEquals(List.of("812"), request(29));

        request(31);
        assertEquals("setEdrTxFrequency[38, 9]", chip.lastCommand());
        request(35);
        assertEquals("setEdrRxFrequency[78]", chip.lastCommand());
        chip.setPacketCount(64);
        assertEquals(List.of("64"), request(36));
        // Command 36 must both end the EDR test on the chip and answer with the chip's count, 64.
        assertEquals("setEdrTestEnd[]", chip.lastCommand());

        request(8);
        assertEquals(Boolean.TRUE, chip.mode("scoLoopback"));
        request(9);
        assertEquals(Boolean.FALSE, chip.mode("scoLoopback"));
    }

    @Test
    public void internalTestQueriesTheAddressEvery30sUntilStopped() {
        bluetoothOn();
        // An address that is not valid hex must be taken without an exception; what it schedules
        // is not checked.
        request(98, "zz:11:22:33:44:55");
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        // The request uses lowercase hex, while the device under check was got with uppercase;
        // each address query is counted on that device.
        request(98, "00:11:22:aa:bb:cc");
        assertEquals(1, shadowOf(device).getFetchUuidsWithSdpCount());
        // The query repeats after 30 s. After command 99, no further query comes in the next 60 s.
        after(Duration.ofSeconds(30));
        assertEquals(2, shadowOf(device).getFetchUuidsWithSdpCount());

        request(99);
        after(Duration.ofSeconds(60));
        assertEquals(2, shadowOf(device).getFetchUuidsWithSdpCount());
    }

    @Test
    public void unknownCommandsNullIntentsAndCommandsWhileOffDoNothing() {
        assertEquals(List.of(), request(50));
        // A null intent, which Android can pass when it restarts a service, must be ignored
        // without an exception.
        service.get().onStartCommand(null, 0, 2);
        // Bluetooth stays off throughout. These commands must then give no answer, record no chip
        // mode and send no test command.
        for (int cmdId : new int[] {8, 11, 29, 30, 36}) {
            assertEquals(List.of(), request(cmdId));
        }
        assertNull(chip.mode("scoLoopback"));
        assertNull(chip.lastCommand());
        assertEquals(List.of(), answers());
    }
}
