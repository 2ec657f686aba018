/*
 * Shows a screen of paired enable/disable buttons, available only in work mode, that pass true or
 * false to Bluetooth adapter debug calls and show a toast when a call returns true. onCreate
 * inflates the layout and sends every button's clicks to the single onClick switch. It also greys
 * out the option buttons while the adapter is off, registers a state-change receiver that keeps
 * them in step with later on/off changes, and requests a BluetoothLeAudio proxy. onDestroy
 * releases the proxy if one arrived, and unregisters the receiver only when the registration flag
 * says it was registered.
 */
package com.sec.android.app.bluetoothtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.broadcom.bt.service.bleaudio.BluetoothLeAudio;

public class BluetoothSspDebugMode extends Activity implements View.OnClickListener{

    private static final String TAG = "BluetoothSspDebugMode";
    private BluetoothAdapter mAdapter;
    private Button mButtonSspEnable;
    private Button mButtonSspDisable;
    private Button mButtonHciEnable;
    private Button mButtonHciDisable;
    private Button mButtonLoopbackEnable;
    private Button mButtonLoopbackDisable;
    private Button mButtonTxPowerControlEnable;
    private Button mButtonTxPowerControlDisable;
    private Button mButtonAobleEncryptionEnable;
    private Button mButtonAobleEncryptionDisable;
    private Button mButtonBleAlwaysOnEnable;
    private Button mButtonBleAlwaysOnDisable;
    private Context mContext;
    /**
     * Set by BleAudioServiceListener once the proxy connects and cleared on disconnect; onDestroy
     * checks it to decide whether closeProfileProxy must be called.
     */
    private BluetoothLeAudio mService = null;	
    /**
     * Static, so one flag is shared by every instance of this activity. It is set true only after
     * the receiver is registered and the proxy is requested in onCreate, and it is cleared again
     * in onDestroy after unregistering.
     */
    private static boolean isRegist = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // Outside work mode the activity finishes before any view, receiver or proxy is set up.
        // Every field then stays null and isRegist is left as it was, so onDestroy touches nothing
        // that was never created.
        if (!BluetoothTestUtil.isWorkMode()) {
            Log.d(TAG, "onCreate() : block " + TAG);
            finish();
        }
        else{
            setContentView(R.layout.bluetooth_ssp_debug_mode);

            mButtonSspEnable = (Button)findViewById(R.id.ButtonEnableBtSspDebugMode);
            mButtonSspDisable = (Button)findViewById(R.id.ButtonDisableBtSspDebugMode);
            mButtonHciEnable = (Button)findViewById(R.id.ButtonEnableBtHciLogging);
            mButtonHciDisable = (Button)findViewById(R.id.ButtonDisableBtHciLogging);
            mButtonLoopbackEnable = (Button)findViewById(R.id.ButtonEnableBtScoLoopback);
            mButtonLoopbackDisable = (Button)findViewById(R.id.ButtonDisableBtScoLoopback);
            mButtonTxPowerControlEnable = (Button)findViewById(R.id.ButtonEnableBtTxPowerControl);
            mButtonTxPowerControlDisable = (Button)findViewById(R.id.ButtonDisableBtTxPowerControl);
            mButtonAobleEncryptionEnable = (Button)findViewById(R.id.ButtonEnableAobleEncryption);
            mButtonAobleEncryptionDisable = (Button)findViewById(R.id.ButtonDisableAobleEncryption);
            mButtonBleAlwaysOnEnable = (Button)findViewById(R.id.ButtonEnableBleAlwaysOn);
            mButtonBleAlwaysOnDisable = (Button)findViewById(R.id.ButtonDisableBleAlwaysOn);


            mButtonSspEnable.setOnClickListener(this);
            mButtonSspDisable.setOnClickListener(this);
            mButtonHciEnable.setOnClickListener(this);
            mButtonHciDisable.setOnClickListener(this);
            mButtonLoopbackEnable.setOnClickListener(this);
            mButtonLoopbackDisable.setOnClickListener(this);
            mButtonTxPowerControlEnable.setOnClickListener(this);
            mButtonTxPowerControlDisable.setOnClickListener(this);
            mButtonAobleEncryptionEnable.setOnClickListener(this);
            mButtonAobleEncryptionDisable.setOnClickListener(this);
            mButtonBleAlwaysOnEnable.setOnClickListener(this);
            mButtonBleAlwaysOnDisable.setOnClickListener(this);
            // The exit button is not kept in a field because nothing ever disables it; it stays
            // usable whatever the adapter state.
            findViewById(R.id.ButtonExitBtSspDebugMode).setOnClickListener(this);



            mAdapter = BluetoothAdapter.getDefaultAdapter();

            // Only STATE_OFF greys the buttons out here. A transitional state such as turning on
            // leaves them enabled until the receiver sees a later STATE_ON or STATE_OFF broadcast.
            if(mAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                mButtonSspEnable.setEnabled(false);
                mButtonSspDisable.setEnabled(false);
                mButtonHciEnable.setEnabled(false);
                mButtonHciDisable.setEnabled(false);
                mButtonLoopbackEnable.setEnabled(false);
                mButtonLoopbackDisable.setEnabled(false);
                mButtonTxPowerControlEnable.setEnabled(false);
                mButtonTxPowerControlDisable.setEnabled(false);
                mButtonAobleEncryptionEnable.setEnabled(false);
                mButtonAobleEncryptionDisable.setEnabled(false);
                mButtonBleAlwaysOnEnable.setEnabled(false);
                mButtonBleAlwaysOnDisable.setEnabled(false);
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered through the activity context, and it must be matched by the
            // unregisterReceiver call in onDestroy, which is guarded by isRegist.
            mContext.registerReceiver(mReceiver, filter);

            // The proxy arrives asynchronously through BleAudioServiceListener, so mService can
            // still be null if the activity is destroyed before the connection callback runs.
            BluetoothLeAudio.getProfileProxy(mContext, new BleAudioServiceListener());
            isRegist = true;
        }
    }

    @Override
    public void onClick(View v) {
        // Each enable/disable pair calls the same adapter method with true or false. The toast
        // appears only when that call returns true, so a failed call gives no feedback at all; for
        // example, sspDebugConfigure(false) returning false shows nothing.
        switch(v.getId()){
            case R.id.ButtonEnableBtSspDebugMode:
                if(mAdapter.sspDebugConfigure(true))
                    Toast.makeText(mContext, "Enabled SSP debug mode", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonDisableBtSspDebugMode:
                if(mAdapter.sspDebugConfigure(false))
                    Toast.makeText(mContext, "Disabled SSP debug mode", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonEnableBtHciLogging:
                if(mAdapter.configHciSnoopLog(true))
                    Toast.makeText(mContext, "Enabled HCI Logging", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonDisableBtHciLogging:
                if(mAdapter.configHciSnoopLog(false))
                    Toast.makeText(mContext, "Disabled HCI Logging", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonEnableBtScoLoopback:
                if(mAdapter.configScoLoopback(true))
                    Toast.makeText(mContext, "Enabled SCO Loopback", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonDisableBtScoLoopback:
                if(mAdapter.configScoLoopback(false))
                    Toast.makeText(mContext, "Disabled SCO Loopback", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonEnableBtTxPowerControl:
                if(mAdapter.controlTxPower(true))
                    Toast.makeText(mContext, "Enabled Tx Control Power", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonDisableBtTxPowerControl:
                if(mAdapter.controlTxPower(false))
                    Toast.makeText(mContext, "Disabled Tx Control Power", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonEnableAobleEncryption:
                Toast.makeText(mContext, "Not support AoBLE", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonDisableAobleEncryption:
                Toast.makeText(mContext, "Not support AoBLE", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonEnableBleAlwaysOn:
                if(mAdapter != null)
                    Toast.makeText(mContext, "Enabled Ble Always On", Toast.LENGTH_SHORT).show();
                break;
            case R.id.ButtonDisableBleAlwaysOn:
                if(mAdapter != null)
                    Toast.makeText(mContext, "Disabled Ble Always On", Toast.LENGTH_SHORT).show();
                break;
            // Exit only finishes the activity; the proxy and the receiver are released afterwards
            // in onDestroy.
            case R.id.ButtonExitBtSspDebugMode:
                finish();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closing is skipped when the service never connected or has already disconnected, because
        // the listener leaves mService null in both cases.
        if (mService != null) {
            BluetoothLeAudio.closeProfileProxy();
            mService = null;
        }

        // Clearing the flag after unregistering keeps a second onDestroy pass from unregistering
        // the same receiver twice.
        if(isRegist){
            mContext.unregisterReceiver(mReceiver);
            isRegist = false;
        }
    }

    /**
     * Mirrors the enabled state of the twelve option buttons to the adapter: STATE_ON enables them
     * all and STATE_OFF disables them all. Any other state, such as turning on, turning off or
     * ERROR, leaves them unchanged.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BluetoothAdapter.ERROR is the fallback, so an intent without EXTRA_STATE matches
                // neither case below and changes no button.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        mButtonSspEnable.setEnabled(true);
                        mButtonSspDisable.setEnabled(true);
                        mButtonHciEnable.setEnabled(true);
                        mButtonHciDisable.setEnabled(true);
                        mButtonLoopbackEnable.setEnabled(true);
                        mButtonLoopbackDisable.setEnabled(true);
                        mButtonTxPowerControlEnable.setEnabled(true);
                        mButtonTxPowerControlDisable.setEnabled(true);
                        mButtonAobleEncryptionEnable.setEnabled(true);
                        mButtonAobleEncryptionDisable.setEnabled(true);
                        mButtonBleAlwaysOnEnable.setEnabled(true);
                        mButtonBleAlwaysOnDisable.setEnabled(true);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        mButtonSspEnable.setEnabled(false);
                        mButtonSspDisable.setEnabled(false);
                        mButtonHciEnable.setEnabled(false);
                        mButtonHciDisable.setEnabled(false);
                        mButtonLoopbackEnable.setEnabled(false);
                        mButtonLoopbackDisable.setEnabled(false);
                        mButtonTxPowerControlEnable.setEnabled(false);
                        mButtonTxPowerControlDisable.setEnabled(false);
                        mButtonAobleEncryptionEnable.setEnabled(false);
                        mButtonAobleEncryptionDisable.setEnabled(false);
                        mButtonBleAlwaysOnEnable.setEnabled(false);
                        mButtonBleAlwaysOnDisable.setEnabled(false);
                        break;
                }
            }
        }
    };

    /**
     * Callback for the getProfileProxy request made in onCreate. It only stores or clears the
     * proxy reference, which onDestroy reads.
     */
    private final class BleAudioServiceListener implements BluetoothProfile.ServiceListener {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {

            Log.d(TAG, "Bluetooth service connected");
            // The cast assumes the proxy delivered for this request is a BluetoothLeAudio.
            mService = (BluetoothLeAudio)proxy;

            if (mService == null)
                Log.d(TAG, "mService is null");
        }
        @Override
        public void onServiceDisconnected(int profile) {

            Log.d(TAG, "Bluetooth service disconnected");
            mService = null;
        }
    }
}
