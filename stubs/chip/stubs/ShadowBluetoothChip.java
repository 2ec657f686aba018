/*
 * Stand-in: the device's Bluetooth chip and stack, as a Robolectric shadow of BluetoothAdapter
 * (listed in src/test/resources/robolectric.properties). It starts off; enable() and disable()
 * send ACTION_STATE_CHANGED as the device's stack does; each vendor mode switch holds its mode and
 * succeeds only while Bluetooth is on; it keeps the last test command it took, and the end of an
 * LE or EDR test answers with the packet count it holds.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@Implements(BluetoothAdapter.class)
public class ShadowBluetoothChip extends ShadowBluetoothAdapter {
    private final Map<String, Boolean> modes = new HashMap<>();
    private String lastCommand;
    private int packetCount;

    public ShadowBluetoothChip() {
        setState(BluetoothAdapter.STATE_OFF);
    }

    @Implementation
    protected boolean enable() {
        // Both state changes, and the sending of their broadcasts, happen before enable() returns.
        // In Android, enable() only starts turning the adapter on, and STATE_ON arrives later by
        // broadcast. disable() below does the same when turning off.
        if (getState() == BluetoothAdapter.STATE_OFF) {
            changeState(BluetoothAdapter.STATE_TURNING_ON);
            changeState(BluetoothAdapter.STATE_ON);
        }
        return true;
    }

    @Implementation
    protected boolean disable() {
        if (getState() == BluetoothAdapter.STATE_ON) {
            changeState(BluetoothAdapter.STATE_TURNING_OFF);
            changeState(BluetoothAdapter.STATE_OFF);
        }
        return true;
    }

    private void changeState(int state) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, getState())
                .putExtra(BluetoothAdapter.EXTRA_STATE, state);
        setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    // Robolectric's own versions of these two serve older SDKs only.
    @Implementation
    protected boolean setScanMode(int mode, int duration) {
        setScanMode(mode);
        return true;
    }

    @Implementation
    protected void setDiscoverableTimeout(int timeout) {
        super.setDiscoverableTimeout(timeout);
    }

    @Implementation
    protected boolean dutModeConfigure(boolean enable) {
        return configure("dut", enable);
    }

    @Implementation
    protected boolean sspDebugConfigure(boolean enable) {
        return configure("sspDebug", enable);
    }

    @Implementation
    protected boolean configHciSnoopLog(boolean enable) {
        return configure("hciSnoopLog", enable);
    }

    @Implementation
    protected boolean configScoLoopback(boolean enable) {
        return configure("scoLoopback", enable);
    }

    @Implementation
    protected boolean controlTxPower(boolean enable) {
        return configure("txPower", enable);
    }

    private boolean configure(String mode, boolean enable) {
        if (getState() != BluetoothAdapter.STATE_ON) {
            return false;
        }
        modes.put(mode, enable);
        return true;
    }

    @Implementation
    protected boolean leTestMode(int mode, int channel, int pattern) {
        took("leTestMode", mode, channel, pattern);
        if (mode == 3) {
            testEnded("LE");
        }
        return true;
    }

    @Implementation
    protected boolean leTestMode(int mode, int channel, int pattern, int packetLength) {
        took("leTestMode", mode, channel, pattern, packetLength);
        return true;
    }

    @Implementation
    protected boolean setEdrTxFrequency(int channel, int packetType) {
        took("setEdrTxFrequency", channel, packetType);
        return true;
    }

    @Implementation
    protected boolean setEdrRxFrequency(int channel) {
        took("setEdrRxFrequency", channel);
        return true;
    }

    @Implementation
    protected boolean setEdrTestEnd() {
        took("setEdrTestEnd");
        testEnded("EDR");
        return true;
    }

    private void took(String command, int... args) {
        lastCommand = command + Arrays.toString(args);
    }

    /** The answer to the end of an LE or EDR test, with the packets counted. */
    private void testEnded(String test) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.bluetooth.adapter.action.ACTION_" + test + "_TEST_END_COMPLETED")
                        .putExtra("android.bluetooth.adapter.extra.EXTRA_" + test + "_PACKET_COUNTS", packetCount));
    }

    /** The mode a switch set last ("dut", "sspDebug", "hciSnoopLog", "scoLoopback", "txPower"), or null. */
    public Boolean mode(String mode) {
        return modes.get(mode);
    }

    /** The last test command taken, as name[arguments], or null. */
    public String lastCommand() {
        return lastCommand;
    }

    /** The packets the chip counts in the test it runs. */
    public void setPacketCount(int count) {
        packetCount = count;
    }
}
