/*
 * Answers test command broadcasts with facts about the local Bluetooth adapter. onReceive
 * upper-cases the command extra and handles two forms. AT+CBLTH= takes a parameter: NM returns the
 * adapter name, NR the paired-device count, and "index,NM" a paired device's name, with the index
 * parsed by getIndexOfNameOfPairedDeviceRequest. AT+BTVALUE reports whether the adapter is
 * enabled. Each answer goes out as a response-action broadcast carrying a "response" string extra,
 * and only receivers holding the BLUETOOTH permission get it.
 */
package com.sec.android.app.bluetoothtest.att;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;
import java.util.StringTokenizer;

public class BluetoothTestBroadcastReceiverATT extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        String action, command;

        if (receivedIntent == null) {
            Log.e("BluetoothTestBroadcastReceiverATT", "receivedIntent is null");
            return;
        }

        action = receivedIntent.getAction();
        command = receivedIntent.getStringExtra("command");
        Log.d("BluetoothTestBroadcastReceiverATT", "onReceive(), action: " + action + ", command: " + command);

        // Upper-casing makes command matching case-insensitive. A missing extra becomes an empty
        // command, which matches neither branch, so nothing is sent.
        if (null != command) {
            command = command.toUpperCase();
        } else {
            command = "";
        }

        // The length test needs at least one character after the prefix, so a bare "AT+CBLTH=" is
        // ignored.
        if ("com.samsung.intent.action.BCS_REQUEST".equals(action) && true == command.startsWith("AT+CBLTH=")
                && command.length() > "AT+CBLTH=".length()) {
            String param = null;
            BluetoothAdapter mAdapter = null;
            mAdapter = BluetoothAdapter.getDefaultAdapter();
            param = command.substring("AT+CBLTH=".length());
            Log.d("BluetoothTestBroadcastReceiverATT", "onReceive(), param: " + param);
            int count = 0;
            String str = null;
            boolean res = false;
            boolean isResponse = false;
            Intent intentResponse = new Intent("com.samsung.intent.action.BCS_RESPONSE");

            if ("NM".equalsIgnoreCase(param)) {
                String strDeviceName = mAdapter.getName();
                Log.d("BluetoothTestBroadcastReceiverATT", "PARAM_DEVICE_NAME : " + strDeviceName);
                // A null name is reported as "0" so the response extra always holds text.
                if (null == strDeviceName) {
                    strDeviceName = "0";
                }
                intentResponse.putExtra("response", strDeviceName);
                isResponse = true;

            } else if ("NR".equalsIgnoreCase(param)) {
                Set<BluetoothDevice> pairedDevices = null;
                count = 0;

                pairedDevices = mAdapter.getBondedDevices();

                // get number of paired device from each Iterator
                for (@SuppressWarnings("unused")
                BluetoothDevice bt : pairedDevices) {
                    // Counts the bonded devices one by one. An empty set gives "0".
                    count++;
                }
                Log.d("BluetoothTestBroadcastReceiverATT", "PARAM_NUMBER_OF_PAIRED_DEVICE : " + count);
                String strCount = Integer.toString(count);
                intentResponse.putExtra("response", strCount);
                isResponse = true;
            } else {
                // case : idx,NM
                int idx = getIndexOfNameOfPairedDeviceRequest(param);
                if (idx > -1) {
                    // get device name
                    res = false;
                    str = null;
                    Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
                    count = 0;

                    // The index counts positions in the set's iteration order. For example, idx 1
                    // picks the second device the loop yields.
                    for (BluetoothDevice bt : pairedDevices) {
                        if (count == idx) {
                            str = bt.getName();
                            Log.d("BluetoothTestBroadcastReceiverATT", "getIndexOfNameOfPairedDeviceRequest[" + idx + "]:"
                                    + str);
                            res = true;
                            break;
                        }
                        count++;
                    }
                    // Both an index past the end of the set and a device with a null name answer
                    // "0".
                    if (res) {
                        if (null == str) {
                            str = "0";
                        }
                        intentResponse.putExtra("response", str);
                    } else {
                        intentResponse.putExtra("response", "0");
                    }
                    isResponse = true;
                }
            }

            // A parameter that matches none of the three forms sends no broadcast.
            if (true == isResponse) {
                context.sendBroadcast(intentResponse, Manifest.permission.BLUETOOTH);
            }
        } else if ("AT+BTVALUE".equals(command)) {
            BluetoothAdapter mAdapter = null;

            mAdapter = BluetoothAdapter.getDefaultAdapter();

            Intent intentResponse = new Intent("com.samsung.intent.action.BCS_RESPONSE");

            // "ERROR" means no adapter was available. "ON" or "OFF" follows isEnabled.
            if (null == mAdapter) {
                Log.d("BluetoothTestBroadcastReceiverATT", "COMMAND_REQ_BTVALUE_ATT error");
                intentResponse.putExtra("response", "ERROR");
            } else if (mAdapter.isEnabled()) {
                Log.d("BluetoothTestBroadcastReceiverATT", "COMMAND_REQ_BTVALUE_ATT on");
                intentResponse.putExtra("response", "ON");
            } else {
                Log.d("BluetoothTestBroadcastReceiverATT", "COMMAND_REQ_BTVALUE_ATT off");
                intentResponse.putExtra("response", "OFF");
            }
            context.sendBroadcast(intentResponse, Manifest.permission.BLUETOOTH);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  getIndexOfNameOfPairedDeviceRequest()
    //
    //  Returns a 'int' as the list index Where NM is works
    //  If the param is "1,NM", the return is 1
    //  If error occurs, return -1.
    //
    ///////////////////////////////////////////////////////////////////////////
    private int getIndexOfNameOfPairedDeviceRequest(String param) {
        // Requires exactly two comma-separated tokens: a non-negative integer and exactly "NM".
        // Because the command was upper-cased earlier, "1,nm" also matches. "1,NM,2" has three
        // tokens and "-1,NM" fails the idx test, so both return -1. A non-numeric first token such
        // as "x,NM" throws NumberFormatException, which is caught and also returns -1.
        int idx = -1;
        try {
            StringTokenizer st = new StringTokenizer(param, ",");
            if (2 == st.countTokens()) {
                idx = Integer.parseInt(st.nextToken());
                String strCmd = st.nextToken();
                Log.d("BluetoothTestBroadcastReceiverATT",
                        "getIndexOfNameOfPairedDeviceRequest():idx:" + idx + ", command:" + strCmd);
                if ("NM".equals(strCmd) && idx > -1) {
                    return idx;
                }
            }
        } catch (Exception ex) {
            Log.d("BluetoothTestBroadcastReceiverATT", "getIndexOfNameOfPairedDeviceRequest():" + ex.toString());
        }
        return -1;
    }

}
