/*
 * Forwards the BT_SERVICE_REQUEST broadcast to BluetoothTestService by copying its CMDID and
 * BTADDR extras into a service start intent; any other action is only logged.
 */
package com.sec.android.app.bluetoothtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothTestBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("BluetoothTestBroadcastReceiver", "onReceive(), action: " + action);

        if(action.equals("com.sec.android.app.bluetoothtest.BT_SERVICE_REQUEST")){
            Intent sendIntent = new Intent(context,BluetoothTestService.class);

            // -1 stands in when CMDID is absent and is passed on unchanged, and BTADDR may be
            // null.
            int mCmdId = intent.getIntExtra("CMDID",-1);
            String mBtAddr = intent.getStringExtra("BTADDR");
            sendIntent.putExtra("CMDID", mCmdId);
            sendIntent.putExtra("BTADDR", mBtAddr);

            context.startService(sendIntent);
        }
    }
}
