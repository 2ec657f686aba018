/*
 * Drives the LE DUT screen through Robolectric, with the Bluetooth adapter backed by
 * ShadowBluetoothChip, whose recorded test commands the assertions read back. Each test opens the
 * screen with open(), which also drains the main looper, and most then press EnableLEMode, because
 * the spinners stay locked until the adapter reports it is on. Toasts, the wake lock and the
 * ctl.start property are read back to check what each button and spinner row did. An eng build is
 * set before every test, since a user build makes the screen close at once.
 */
package com.sec.android.app.bluetoothtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemProperties;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowBluetoothChip;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEDutModeTest {
    /**
     * The five spinners the first two tests expect to be disabled while Bluetooth is off and
     * enabled once it is on. The enable, disable, end and 2-wire buttons are not among them.
     */
    private static final int[] SPINNERS = {R.id.spnOutput, R.id.spnMod, R.id.spnCarrierFrq, R.id.spnInBand, R.id.spnRxTest};

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Shadow.extract is generic, so this assignment hides a cast. It throws ClassCastException
     * when the test object is built if the adapter's shadow is not a ShadowBluetoothChip.
     */
    private final ShadowBluetoothChip chip = Shadow.extract(adapter);

    @Before
    public void workMode() {
        // Needed by every test except the first: with a user build the screen is expected to be
        // finishing right after setup.
        ShadowBuild.setType("eng");
    }

    private ActivityController<BluetoothLEDutMode> open() {
        ActivityController<BluetoothLEDutMode> screen = Robolectric.buildActivity(BluetoothLEDutMode.class).setup();
        // Runs the work setup() left queued on the main looper, such as broadcasts sent while the
        // screen started, so the screen has reacted to them before the test reads it.
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private void enableBluetooth(BluetoothLEDutMode screen) {
        // The click turns the adapter on. The idle then delivers the ACTION_STATE_CHANGED
        // broadcasts, which is when the spinners are expected to unlock.
        screen.findViewById(R.id.EnableLEMode).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void pick(BluetoothLEDutMode screen, int spinner, int row) {
        ((Spinner) screen.findViewById(spinner)).setSelection(row);
        // A Spinner does not call its selection listener inside setSelection itself but from later
        // view work, so without this idle lastCommand would still hold the previous command.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensOnlyInWorkModeWithBluetoothOffAndSpinnersLocked() {
        ShadowBuild.setType("user");
        assertTrue(open().get().isFinishing());

        ShadowBuild.setType("eng");
        // Bluetooth is switched on first, so the STATE_OFF below shows that opening the screen
        // turns it off.
        adapter.enable();
        BluetoothLEDutMode screen = open().get();
        assertFalse(screen.isFinishing());
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        for (int spinner : SPINNERS) {
            assertFalse(screen.findViewById(spinner).isEnabled());
        }
    }

    @Test
    public void enableTurnsBluetoothOnAndUnlocksSpinners() {
        BluetoothLEDutMode screen = open().get();
        enableBluetooth(screen);
        assertTrue(ShadowToast.showedToast("Starting to activate Bluetooth"));
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        for (int spinner : SPINNERS) {
            assertTrue(screen.findViewById(spinner).isEnabled());
        }
    }

    @Test
    public void spinnerRowsSendTheirCommandsWithThePacketLength() {
        BluetoothLEDutMode screen = open().get();
        enableBluetooth(screen);
        EditText packetSize = screen.findViewById(R.id.packet_size);

        // Each spinner pick sends one LE test command, and the four-argument form ends with the
        // length from this field. Row 2 of spnOutput gives mode 2, channel 19, pattern 0 and
        // length 37.
        packetSize.setText("37");
        pick(screen, R.id.spnOutput, 2);
        assertEquals("Output : Mid Ch", ShadowToast.getTextOfLatestToast());
        assertEquals("leTestMode[2, 19, 0, 37]", chip.lastCommand());

        // Text that is not a number does not reach the chip: this command and the one after the
        // field is emptied both still carry 37.
        packetSize.setText("many");
        // Row 4 of spnMod maps to channel 0 with pattern 2. Row 3 of spnCarrierFrq below maps to
        // channel 39, also with pattern 2.
        pick(screen, R.id.spnMod, 4);
        assertEquals("Modulation : Low Ch with 0xAA", ShadowToast.getTextOfLatestToast());
        assertEquals("leTestMode[2, 0, 2, 37]", chip.lastCommand());

        packetSize.setText("");
        pick(screen, R.id.spnCarrierFrq, 3);
        assertEquals("Carrier frequency : Max Ch", ShadowToast.getTextOfLatestToast());
        assertEquals("leTestMode[2, 39, 2, 37]", chip.lastCommand());

        // A number is taken again: row 3 of spnInBand sends channel 37, pattern 0 and length 20.
        packetSize.setText("20");
        pick(screen, R.id.spnInBand, 3);
        assertEquals("In-band Emissions : Ch.37", ShadowToast.getTextOfLatestToast());
        assertEquals("leTestMode[2, 37, 0, 20]", chip.lastCommand());

        // The Rx row uses the three-argument command, with mode 1, channel 19 and pattern -1. It
        // carries no packet length, though the field still holds 20.
        pick(screen, R.id.spnRxTest, 2);
        assertEquals("Rx Test : Mid Ch", ShadowToast.getTextOfLatestToast());
        assertEquals("leTestMode[1, 19, -1]", chip.lastCommand());
    }

    @Test
    public void testEndShowsThePacketCount() {
        BluetoothLEDutMode screen = open().get();
        enableBluetooth(screen);
        // On a mode 3 command the chip broadcasts this count as the LE end-completed answer.
        chip.setPacketCount(1500);
        screen.findViewById(R.id.btnTestEnd).performClick();
        // Checked before the idle, because the end command goes out during the click. The count
        // toast only appears once the chip's broadcast has been delivered.
        assertEquals("leTestMode[3, -1, -1]", chip.lastCommand());
        ShadowLooper.idleMainLooper();
        assertEquals("Packet Counts : 1500", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoWireStartsTheOnServiceOnceAndDisableOrHomeEndsIt() {
        ActivityController<BluetoothLEDutMode> controller = open();
        BluetoothLEDutMode screen = controller.get();
        enableBluetooth(screen);
        screen.findViewById(R.id.enableLEfor2Wire).performClick();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("LE_dut_cmd_on", SystemProperties.get("ctl.start"));
        // Cleared so the next assertion shows whether a second click writes the property again; it
        // must not.
        SystemProperties.set("ctl.start", "");
        screen.findViewById(R.id.enableLEfor2Wire).performClick();
        assertEquals("", SystemProperties.get("ctl.start"));

        // Disable must release the lock, write LE_dut_cmd_off and finish the screen. Bluetooth
        // being off, and the exit toast, are only checked once the activity is destroyed.
        screen.findViewById(R.id.DisableLEMode).performClick();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("LE_dut_cmd_off", SystemProperties.get("ctl.start"));
        assertTrue(screen.isFinishing());
        controller.destroy();
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        assertEquals("Exit Bluetooth LE Test", ShadowToast.getTextOfLatestToast());

        // A fresh screen with Bluetooth left off and not enabled again. Here the Home key must end
        // the 2-wire session the way Disable did.
        screen = open().get();
        screen.findViewById(R.id.enableLEfor2Wire).performClick();
        screen.onKeyUp(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
        // getLatestWakeLock returns the lock most recently created, so each check reads the lock
        // of the screen just used.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("LE_dut_cmd_off", SystemProperties.get("ctl.start"));
        assertTrue(screen.isFinishing());

        // Closed some other way: the wake lock goes with the screen.
        controller = open();
        controller.get().findViewById(R.id.enableLEfor2Wire).performClick();
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
