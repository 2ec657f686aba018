/*
 * Stand-in: the device maker's additions to android.bluetooth.BluetoothAdapter, which Robolectric's
 * android-all lacks. stubs/MergeFramework.java adds these members, and only these, to android-all's
 * BluetoothAdapter. Each reaches the Bluetooth chip, which is not here: under Robolectric the chip
 * stand-in stubs/chip/stubs/ShadowBluetoothChip.java answers them.
 */
package android.bluetooth;

public final class BluetoothAdapter {
    private BluetoothAdapter() {
    }

    private static UnsupportedOperationException noChip() {
        return new UnsupportedOperationException("no Bluetooth chip on this device");
    }

    /** LE direct test: mode 1 Rx, 2 Tx, 3 end; the channel; the Tx payload pattern or -1. */
    public boolean leTestMode(int mode, int channel, int pattern) {
        throw noChip();
    }

    /** LE direct Tx test with a packet length. */
    public boolean leTestMode(int mode, int channel, int pattern, int packetLength) {
        throw noChip();
    }

    public boolean dutModeConfigure(boolean enable) {
        throw noChip();
    }

    public boolean sspDebugConfigure(boolean enable) {
        throw noChip();
    }

    public boolean configHciSnoopLog(boolean enable) {
        throw noChip();
    }

    public boolean configScoLoopback(boolean enable) {
        throw noChip();
    }

    public boolean controlTxPower(boolean enable) {
        throw noChip();
    }

    public boolean setEdrTxFrequency(int channel, int packetType) {
        throw noChip();
    }

    public boolean setEdrRxFrequency(int channel) {
        throw noChip();
    }

    public boolean setEdrTestEnd() {
        throw noChip();
    }

    /** Sets the scan mode; the discoverable timeout is set by setDiscoverableTimeout(int). */
    public boolean setScanMode(int mode, int duration) {
        throw noChip();
    }

    /** The discoverable timeout in seconds, 0 for none. */
    public void setDiscoverableTimeout(int timeout) {
        throw noChip();
    }
}
