/*
 * Checks the RF test screen with the adapter backed by ShadowBluetoothChip. Opening it must leave
 * Bluetooth on with DUT mode set, and the exit button, the Home key and an off broadcast must each
 * close it. open() sets the screen up and drains the main looper, so broadcasts sent during
 * startup are handled before the checks.
 */
package com.sec.android.app.bluetoothtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowBluetoothChip;

@RunWith(RobolectricTestRunner.class)
public class BluetoothRfTestTest {
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ShadowBluetoothChip chip = Shadow.extract(adapter);

    @Before
    public void workMode() {
        ShadowBuild.setType("eng");
    }

    private ActivityController<BluetoothRfTest> open() {
        ActivityController<BluetoothRfTest> screen = Robolectric.buildActivity(BluetoothRfTest.class).setup();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void opensByRestartingBluetoothIntoDutMode() {
        // Bluetooth is on and settled before opening. The chip records a mode only in STATE_ON, so
        // a TRUE here shows DUT mode was set with the adapter on.
        adapter.enable();
        ShadowLooper.idleMainLooper();
        BluetoothRfTest screen = open().get();
        assertNotNull(screen.findViewById(R.id.ButtonExitBtRfTest));
        assertTrue(ShadowToast.showedToast("Enabled DUT mode"));
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        assertEquals(Boolean.TRUE, chip.mode("dut"));
    }

    @Test
    public void exitButtonOrHomeLeavesDutModeAndTurnsBluetoothOff() {
        // Bluetooth is never enabled in this test. A recorded FALSE rather than null therefore
        // means the screen turned the adapter on when it opened and cleared DUT mode before
        // turning it off.
        ActivityController<BluetoothRfTest> controller = open();
        controller.get().findViewById(R.id.ButtonExitBtRfTest).performClick();
        assertTrue(controller.get().isFinishing());
        // The DUT-off toast, the mode change and the power-off are checked only after destroy.
        controller.destroy();
        assertTrue(ShadowToast.showedToast("Disabled DUT mode"));
        assertEquals(Boolean.FALSE, chip.mode("dut"));
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());

        BluetoothRfTest screen = open().get();
        screen.onKeyUp(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void offBroadcastClosesTheScreen() {
        BluetoothRfTest screen = open().get();
        // Sent app-wide and handled once the looper runs. It must close the screen with its exit
        // toast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.samsungtest.BluetoothRfTestOff"));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Exit Bluetooth RF test mode"));
        assertTrue(screen.isFinishing());
    }
}
