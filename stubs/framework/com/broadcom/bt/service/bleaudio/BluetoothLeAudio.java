/*
 * Stand-in: the chip vendor's LE audio profile of the device's framework, which Robolectric's
 * android-all lacks; stubs/MergeFramework.java adds it there. getProfileProxy connects the listener
 * to a proxy, closeProfileProxy releases it. The proxy has no devices, as no LE audio device is here.
 */
package com.broadcom.bt.service.bleaudio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.IBinder;

import java.util.Collections;
import java.util.List;

public final class BluetoothLeAudio implements BluetoothProfile {
    private static BluetoothLeAudio sProxy;

    private final Context mContext;

    private BluetoothLeAudio(Context context) {
        mContext = context;
    }

    /**
     * The listener is called at once, before this returns, and the new proxy replaces any held
     * one; Android's own profile proxies from BluetoothAdapter.getProfileProxy call their listener
     * later, once the service is bound.
     */
    public static boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener) {
        sProxy = new BluetoothLeAudio(context);
        listener.onServiceConnected(BluetoothProfile.LE_AUDIO, sProxy);
        return true;
    }

    /**
     * The listener is not told of the disconnect.
     */
    public static void closeProfileProxy() {
        sProxy = null;
    }

    /** Whether a proxy is held: opened by getProfileProxy, released by closeProfileProxy. */
    public static boolean isProxyOpen() {
        return sProxy != null;
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return Collections.emptyList();
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        return Collections.emptyList();
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Empty: no service binder is kept, so every answer comes from the fixed values above.
     */
    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return mContext.getSystemService(BluetoothManager.class).getAdapter();
    }
}
