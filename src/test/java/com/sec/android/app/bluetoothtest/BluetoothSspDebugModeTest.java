/*
 * Checks the debug-mode screen against ShadowBluetoothChip. Its twelve switch buttons must be
 * usable only while Bluetooth is on, and each pair must set and clear one chip mode with a toast.
 * The mService field must be set while the screen lives and cleared on destroy. switchBluetooth
 * drives the adapter and drains the looper so the screen sees each state broadcast.
 */
package com.sec.android.app.bluetoothtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowBluetoothChip;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSspDebugModeTest {
    /**
     * All the switch buttons. The exit button is left out because it must work whatever the
     * Bluetooth state; the first test presses it with Bluetooth off.
     */
    private static final int[] BUTTONS = {
        R.id.ButtonEnableBtSspDebugMode, R.id.ButtonDisableBtSspDebugMode,
        R.id.ButtonEnableBtHciLogging, R.id.ButtonDisableBtHciLogging,
        R.id.ButtonEnableBtScoLoopback, R.id.ButtonDisableBtScoLoopback,
        R.id.ButtonEnableBtTxPowerControl, R.id.ButtonDisableBtTxPowerControl,
        R.id.ButtonEnableAobleEncryption, R.id.ButtonDisableAobleEncryption,
        R.id.ButtonEnableBleAlwaysOn, R.id.ButtonDisableBleAlwaysOn};

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ShadowBluetoothChip chip = Shadow.extract(adapter);

    @Before
    public void workMode() {
        ShadowBuild.setType("eng");
    }

    private void assertEnabled(BluetoothSspDebugMode screen, boolean enabled, int... buttons) {
        for (int button : buttons) {
            assertEquals(enabled, screen.findViewById(button).isEnabled());
        }
    }

    private void switchBluetooth(boolean on) {
        if (on) {
            adapter.enable();
        } else {
            adapter.disable();
        }
        // The adapter sends ACTION_STATE_CHANGED from enable() and disable(), and the buttons can
        // only follow the state once that broadcast is delivered.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void buttonsFollowBluetoothAndTheLeAudioProxyIsClosedOnExit() {
        ActivityController<BluetoothSspDebugMode> controller =
                Robolectric.buildActivity(BluetoothSspDebugMode.class).setup();
        BluetoothSspDebugMode screen = controller.get();
        assertEnabled(screen, false, BUTTONS);
        // Read by reflection, so renaming the activity's mService field breaks this test. It must
        // already be set after setup(), even with Bluetooth off.
        assertNotNull(ReflectionHelpers.getField(screen, "mService"));

        switchBluetooth(true);
        assertEnabled(screen, true, BUTTONS);

        switchBluetooth(false);
        assertEnabled(screen, false, BUTTONS);

        screen.findViewById(R.id.ButtonExitBtSspDebugMode).performClick();
        assertTrue(screen.isFinishing());
        controller.destroy();
        // Checked after destroy, which is where the field is expected to be dropped.
        assertNull(ReflectionHelpers.getField(screen, "mService"));
    }

    private void click(BluetoothSspDebugMode screen, int button, String toast) {
        screen.findViewById(button).performClick();
        // There is no idle before the check, so each toast must be shown during the click itself.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsReachTheChip() {
        // Turned on before the screen opens, because the chip records a mode only while on;
        // otherwise every mode below would stay null.
        switchBluetooth(true);
        BluetoothSspDebugMode screen = Robolectric.setupActivity(BluetoothSspDebugMode.class);

        click(screen, R.id.ButtonEnableBtSspDebugMode, "Enabled SSP debug mode");
        assertEquals(Boolean.TRUE, chip.mode("sspDebug"));
        click(screen, R.id.ButtonDisableBtSspDebugMode, "Disabled SSP debug mode");
        assertEquals(Boolean.FALSE, chip.mode("sspDebug"));
        click(screen, R.id.ButtonEnableBtHciLogging, "Enabled HCI Logging");
        assertEquals(Boolean.TRUE, chip.mode("hciSnoopLog"));
        click(screen, R.id.ButtonDisableBtHciLogging, "Disabled HCI Logging");
        assertEquals(Boolean.FALSE, chip.mode("hciSnoopLog"));
        click(screen, R.id.ButtonEnableBtScoLoopback, "Enabled SCO Loopback");
        assertEquals(Boolean.TRUE, chip.mode("scoLoopback"));
        click(screen, R.id.ButtonDisableBtScoLoopback, "Disabled SCO Loopback");
        assertEquals(Boolean.FALSE, chip.mode("scoLoopback"));
        click(screen, R.id.ButtonEnableBtTxPowerControl, "Enabled Tx Control Power");
        assertEquals(Boolean.TRUE, chip.mode("txPower"));
        click(screen, R.id.ButtonDisableBtTxPowerControl, "Disabled Tx Control Power");
        assertEquals(Boolean.FALSE, chip.mode("txPower"));

        // The AoBLE button only toasts that it is not supported, and the BLE always-on pair only
        // toasts. No chip mode is checked for them, and the disable AoBLE button is not pressed.
        click(screen, R.id.ButtonEnableAobleEncryption, "Not support AoBLE");
        click(screen, R.id.ButtonEnableBleAlwaysOn, "Enabled Ble Always On");
        click(screen, R.id.ButtonDisableBleAlwaysOn, "Disabled Ble Always On");
        screen.findViewById(R.id.ButtonExitBtSspDebugMode).performClick();
        assertTrue(screen.isFinishing());
    }
}
