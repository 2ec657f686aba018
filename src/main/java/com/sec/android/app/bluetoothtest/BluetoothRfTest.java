/*
 * Puts the Bluetooth controller into DUT mode while this screen is open. onCreate quits unless
 * work mode is on, registers a receiver, then enables Bluetooth, or disables it if it is already
 * on. The receiver re-enables Bluetooth on every STATE_OFF and calls dutModeConfigure(true) on
 * STATE_ON, so both paths end with DUT mode requested. The exit button, the Home key and the exit
 * broadcast each finish the activity. onDestroy then turns DUT mode off and, if that succeeds,
 * Bluetooth too, before unregistering.
 */
package com.sec.android.app.bluetoothtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

public class BluetoothRfTest extends Activity implements View.OnClickListener {
    private Context mContext;

    private BluetoothAdapter mAdapter;

    /**
     * Static and shared by every instance; onCreate sets it only after registering, so onDestroy
     * skips unregistering after the early return.
     */
    private static boolean isRegist = false;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        

        if (!BluetoothTestUtil.isWorkMode()) {
            Log.d("BluetoothRfTest", "onCreate() : block BluetoothRfTest");
            finish();
            return;
        }
        
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mIntentFilter.addAction("com.android.samsungtest.BluetoothRfTestOff");
        mContext.registerReceiver(mReceiver, mIntentFilter);
        isRegist = true;

        setContentView(R.layout.bluetooth_rf_test);        

        findViewById(R.id.ButtonExitBtRfTest).setOnClickListener(this);

        // Turn BT on, or restart it; the receiver enables DUT mode once BT is on
        if(mAdapter.getState() == BluetoothAdapter.STATE_OFF) 
        {
            mAdapter.enable();
        } else if(mAdapter.getState() == BluetoothAdapter.STATE_ON) {
            mAdapter.disable();
            
        }    

    }

    public void onClick(View v) 
    {
        switch(v.getId()) 
        {
            case R.id.ButtonExitBtRfTest:
                finish();
                break;
        }
    }    

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
        // Consumes all key-ups; only Home finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_HOME) 
            finish();

        return true;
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

        // BT Off.
        if(mAdapter.getState() == BluetoothAdapter.STATE_ON) 
        {
          // Bluetooth is disabled only when dutModeConfigure(false) reports success; otherwise it
          // stays on.
          if(mAdapter.dutModeConfigure(false)) {
             Toast.makeText(mContext, "Disabled DUT mode", Toast.LENGTH_SHORT).show();
             mAdapter.disable();
             
          }
            
        }         

        if (isRegist == true) {
            mContext.unregisterReceiver(mReceiver);
            isRegist = false;
        }
    }    

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                       break;
                    case BluetoothAdapter.STATE_OFF:
                        // Any STATE_OFF seen while registered turns Bluetooth back on, which
                        // completes the restart begun in onCreate.
                        mAdapter.enable();
                      break;
                    case BluetoothAdapter.STATE_ON:
                      if(mAdapter.dutModeConfigure(true))
                         Toast.makeText(mContext, "Enabled DUT mode", Toast.LENGTH_SHORT).show();
                      break;
                }

            } else if (action.equals("com.android.samsungtest.BluetoothRfTestOff")) {
                Toast.makeText(mContext, "Exit Bluetooth RF test mode", Toast.LENGTH_SHORT).show();
                // The exit broadcast disables Bluetooth directly, without calling
                // dutModeConfigure(false), and then finishes.
                if (mAdapter.getState() == BluetoothAdapter.STATE_ON) { 
                  mAdapter.disable();
                }

                finish();
            }   
        }
    };


}
