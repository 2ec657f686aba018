/*
 * Decides whether the Bluetooth test screens may run by reading one-line status files. isWorkMode
 * first applies the hidden-menu check and falls back to the jig check only when that fails. Both
 * checks read their file through read, which returns the trimmed first line. Nothing is cached, so
 * every call reads the files again.
 */
package com.sec.android.app.bluetoothtest;

import android.os.Build;
import android.os.FactoryTest;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class BluetoothTestUtil {

    /**
     * Returns false only when the hidden-menu check fails and no jig is detected. In every other
     * case it returns true.
     */
    public static boolean isWorkMode() {

        if(!checkHiddenMenuEnable()) {
            Log.d("BluetoothTestUtil", "HIDDEN_MENU_OFF, block activity");
            if(isJigOn()){
                Log.d("BluetoothTestUtil", "But JIG_ON, so keep going");
            }else{
                return false;
            }
    	}
    	
    	return true;
    }


    /**
     * Reads just the first line and trims it. Any exception is logged and swallowed, so a missing
     * or unreadable file returns line's initial value, while an empty file returns null from
     * readLine. Callers must handle both results. Each reader gets its own close attempt, so a
     * failure closing one does not skip the other.
     */
    public static String read(String path) {
        FileReader file_reader = null;
        BufferedReader buf_reader = null;
        String line = "";

        Log.i("BluetoothTestUtil", "read file path = " + path);

        try {
            file_reader = new FileReader(path);

            if (null != file_reader) {
                buf_reader = new BufferedReader(file_reader);
                
                if (null != buf_reader) {
                    line = buf_reader.readLine();
                    if(null != line) {
                        line = line.trim();
                    }
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("BluetoothTestUtil", "Exception in reading file");
        } finally {
            if (null != buf_reader) {
                try {
                    buf_reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("BluetoothTestUtil", "Exception in closing buffer");
                }
            }
            if (null != file_reader) {
                try {
                    file_reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("BluetoothTestUtil", "Exception in closing file");
                }
            }            
        }
        Log.i("BluetoothTestUtil", "value  " + line);
        return line;
    }

    /**
     * Engineering builds and factory binaries pass without reading the file. Otherwise the file
     * must exist and its trimmed first line must equal "ON" exactly, case included. Any other
     * content, a null read, a missing file or an exception yields false.
     */
    private static boolean checkHiddenMenuEnable() {
        final String HIDDENMENU_ENABLE_PATH = "/efs/carrier/HiddenMenu";
        final String HIDDENMENU_ON ="ON";
        boolean isHiddenMenuEnable = false;
        File f = new File(HIDDENMENU_ENABLE_PATH);
        if ("eng".equals(Build.TYPE)|| android.os.FactoryTest.isFactoryBinary()) {
            isHiddenMenuEnable = true;
        } else {
            if (f.exists()) {
                try {
                    String strHiddenMenuEnable =  read(HIDDENMENU_ENABLE_PATH);

                    if (HIDDENMENU_ON.equals(strHiddenMenuEnable)) {
                        isHiddenMenuEnable = true;
                    } else {
                        isHiddenMenuEnable = false;
                    }
                } catch (Exception e) {
                    Log.i("BluetoothTestUtil", "Exception in reading file");
                }
            }
        } 
        return isHiddenMenuEnable;
    }

    /**
     * The check is case-insensitive because the value is upper-cased before the "JIG" substring
     * test, so a lowercase value also matches. A missing file or a null read yields false.
     */
    private static boolean isJigOn() {
        final String JIG_SYS_PATH = "/sys/class/sec/switch/attached_dev";
        File f = new File(JIG_SYS_PATH);

        boolean isJigOn = false;
        if (f.exists()) {
            String value = read(JIG_SYS_PATH);
            try {
                if (null != value && value.toUpperCase().contains("JIG")) {
                    Log.d("BluetoothTestUtil", "JIG ON");
                    isJigOn = true;
                } else {
                    Log.d("BluetoothTestUtil", "Wrong value");
                    isJigOn = false;
                }
            } catch (Exception e) {
                Log.d("BluetoothTestUtil", "value has unknown");
            }
        } else {
            Log.d("BluetoothTestUtil", "File Does not Exist!");
        }
        return isJigOn;
    }

}
