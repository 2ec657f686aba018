/*
 * Runs Bluetooth LE test modes from a test screen. onCreate quits unless
 * BluetoothTestUtil.isWorkMode() is true; otherwise it builds five spinners in a disabled state,
 * registers a receiver and turns Bluetooth off if it is on. Pressing the enable button turns
 * Bluetooth on, and the receiver's STATE_ON branch then unlocks the spinners. Each spinner choice
 * sends one leTestMode call built from the spinner, its position and a packet length read from a
 * text field. A separate button starts an init service for two-wire testing, tracked by the static
 * le_test_on flag that both the disable path and onDestroy check.
 */
package com.sec.android.app.bluetoothtest;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class BluetoothLEDutMode extends Activity
{
    private Context mContext;

    private BluetoothAdapter mAdapter;

    private PowerManager.WakeLock mWakeLock;

    private IntentFilter mIntentFilter;

    /**
     * Locked until the receiver sees STATE_ON.
     */
    private Spinner mSpnOutput;

    private Spinner mSpnMod;

    private Spinner mSpnCarrierFrq;

    private Spinner mSpnTxInband;

    private Spinner mSpnRxTest;


    private EditText mLePacketSize;

    /**
     * Packet length passed to the transmit tests. It starts at 255, and each successful parse of
     * the packet-size field replaces it, so a bad entry reuses the last good value.
     */
    private int mPacketLength = 0xFF;

    /**
     * Raw text of the packet-size field as read on the latest spinner selection; it is only logged
     * and parsed.
     */
    private String packetSizeText = "";

    /**
     * Static, so every instance in the process shares it. It is true from the start of the on
     * service until an off service is started, so repeated enable presses start the on service
     * once.
     */
    private static boolean le_test_on = false;

    /**
     * Static flag that guards unregisterReceiver in onDestroy; onCreate sets it only after
     * registering, so an early return leaves it unchanged.
     */
    private static boolean isRegist = false;

    protected void onCreate(Bundle savedInstanceState) {
        Log.d("BluetoothLEDutMode", "onCreate()");

        // The wake lock is created before the work-mode check because onDestroy, which still runs
        // after the early finish, calls isHeld on it.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "BluetoothLEDutMode");
        // Not reference-counted: one release, in DisableBluetoothLEDUTMode or onDestroy, frees it
        // however often it was acquired.
        mWakeLock.setReferenceCounted(false);

        super.onCreate(savedInstanceState);
        mContext = this;
        mAdapter = BluetoothAdapter.getDefaultAdapter();

        // Outside work mode the activity finishes before any layout, spinner or receiver exists,
        // but onDestroy still runs; this is why it checks isRegist before unregistering.
        if (!BluetoothTestUtil.isWorkMode()) {
            Log.d("BluetoothLEDutMode", "onCreate() : block BluetoothLEDutMode");
            finish();
            return;
        }

        setContentView(R.layout.bluetooth_le_dut_mode);

        View buttonon = findViewById(R.id.EnableLEMode);
        buttonon.setOnClickListener(mListener);

        //Output Power
        mSpnOutput = (Spinner) findViewById(R.id.spnOutput);
        // The same setup repeats for all five spinners: a string-array adapter, its own
        // MySpnListener instance, and a disabled state until Bluetooth reports STATE_ON.
        ArrayAdapter<CharSequence> adtOutput = ArrayAdapter.createFromResource(this,
                R.array.Normal_Ch, android.R.layout.simple_spinner_item);
        adtOutput.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnOutput.setAdapter(adtOutput);
        mSpnOutput.setOnItemSelectedListener(new MySpnListener());
        mSpnOutput.setEnabled(false);

        //Modulation
        mSpnMod = (Spinner) findViewById(R.id.spnMod);
        ArrayAdapter<CharSequence> adtMod = ArrayAdapter.createFromResource(this,
                R.array.Mod_Ch, android.R.layout.simple_spinner_item);
        adtMod.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnMod.setAdapter(adtMod);
        mSpnMod.setOnItemSelectedListener(new MySpnListener());
        mSpnMod.setEnabled(false);

        //Carrier Frequency
        mSpnCarrierFrq = (Spinner) findViewById(R.id.spnCarrierFrq);
        // Carrier frequency and Rx reuse the Normal_Ch array like Output, so their positions 1 to
        // 3 line up with the Low, Mid and Max cases in MySpnListener.
        ArrayAdapter<CharSequence> adtCarrierFrq = ArrayAdapter.createFromResource(this,
                R.array.Normal_Ch, android.R.layout.simple_spinner_item);
        adtCarrierFrq.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnCarrierFrq.setAdapter(adtCarrierFrq);
        mSpnCarrierFrq.setOnItemSelectedListener(new MySpnListener());
        mSpnCarrierFrq.setEnabled(false);

        //In-band Emissions
        mSpnTxInband = (Spinner) findViewById(R.id.spnInBand);
        ArrayAdapter<CharSequence> adtTxInband = ArrayAdapter.createFromResource(this,
                R.array.InBand_Ch, android.R.layout.simple_spinner_item);
        adtTxInband.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnTxInband.setAdapter(adtTxInband);
        mSpnTxInband.setOnItemSelectedListener(new MySpnListener());
        mSpnTxInband.setEnabled(false);

        //Receiver Sensitivity
        mSpnRxTest = (Spinner) findViewById(R.id.spnRxTest);
        ArrayAdapter<CharSequence> adtRxTest = ArrayAdapter.createFromResource(this,
                R.array.Normal_Ch, android.R.layout.simple_spinner_item);
        adtRxTest.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpnRxTest.setAdapter(adtRxTest);
        mSpnRxTest.setOnItemSelectedListener(new MySpnListener());
        mSpnRxTest.setEnabled(false);

        View btnTestEnd = findViewById(R.id.btnTestEnd);
        btnTestEnd.setOnClickListener(mListener);

        View btnEnableHwTest = findViewById(R.id.enableLEfor2Wire);
        btnEnableHwTest.setOnClickListener(mListener);

        View buttonoff = findViewById(R.id.DisableLEMode);
        buttonoff.setOnClickListener(mListener);

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mIntentFilter.addAction("android.bluetooth.adapter.action.ACTION_LE_TEST_END_COMPLETED");
        // The receiver is registered before Bluetooth is switched off below, so it sees the state
        // broadcasts that follow.
        mContext.registerReceiver(mReceiver, mIntentFilter);
        isRegist = true;
       
        // Turning Bluetooth off on entry means the enable button, which acts only from STATE_OFF,
        // later produces the STATE_ON broadcast that unlocks the spinners.
        if (mAdapter.getState() == BluetoothAdapter.STATE_ON) { 
            mAdapter.disable();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BluetoothLEDutMode", "onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BluetoothLEDutMode", "onResume()");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Toast.makeText(mContext, "Exit Bluetooth LE Test", Toast.LENGTH_SHORT).show();

        // Shutdown order: Bluetooth off, wake lock released, receiver removed, then the off
        // command if an on command is still pending.
        if (mAdapter.getState() == BluetoothAdapter.STATE_ON) { 
            mAdapter.disable();
        }

        if (mWakeLock.isHeld())
           mWakeLock.release();

        if (isRegist == true) {
            mContext.unregisterReceiver(mReceiver);
            isRegist = false;
        }

        // Closing the screen any way other than the disable button still ends the two-wire test
        // here, and clearing the flag stops a second off command.
        if (le_test_on) {
           SystemProperties.set("ctl.start", "LE_dut_cmd_off");
           le_test_on = false;
        }
    }
    /**
     * Acquires the wake lock on each call. It asks init, through the ctl.start property, to start
     * the on service only when le_test_on is false, so a second press just logs.
     */
    public void EnableBluetoothLEDUTMode() {

        mWakeLock.acquire();

        if(!le_test_on) {
           SystemProperties.set("ctl.start", "LE_dut_cmd_on");
           Log.i("BluetoothLEDutMode", "Bluetooth 2wire LE Test mode Enable");
           le_test_on = true;
        } else {
           Log.i("BluetoothLEDutMode", "Bluetooth 2wire LE Test mode aleady Enable");
        }
    }

    /**
     * Shared by the disable button and the Home key. It releases the wake lock and starts the off
     * service only if the on service was started, then finishes, so onDestroy finds both already
     * cleared.
     */
    public void DisableBluetoothLEDUTMode() {

        if (mWakeLock.isHeld()) 
           mWakeLock.release();

        if (le_test_on) {
           SystemProperties.set("ctl.start", "LE_dut_cmd_off");
           le_test_on = false;
        }

        finish();
    }

    /**
     * Consumes every key-up by returning true; only Home leads to the disable path.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            DisableBluetoothLEDUTMode();
        }
        return true;
    }

             
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            // Only STATE_ON acts. TURNING_OFF and OFF are listed but do nothing, and any other
            // state, including the ERROR default for a missing extra, falls through the switch.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                       break;
                    case BluetoothAdapter.STATE_OFF:
                      break;
                    case BluetoothAdapter.STATE_ON:

                              // These spinners are always assigned here, because onCreate sets
                              // them up before registering the receiver and the early-return path
                              // never registers it.
                              mSpnOutput.setEnabled(true);
                              mSpnMod.setEnabled(true);
                              mSpnCarrierFrq.setEnabled(true);
                              mSpnTxInband.setEnabled(true);
                              mSpnRxTest.setEnabled(true);

                      break;
                }

            } else if (action.equals("android.bluetooth.adapter.action.ACTION_LE_TEST_END_COMPLETED")) {

               // Shows the packet count carried by the test-end broadcast; if the extra is
               // missing, the toast shows the value of BluetoothAdapter.ERROR.
               int pktCnts = intent.getIntExtra("android.bluetooth.adapter.extra.EXTRA_LE_PACKET_COUNTS", BluetoothAdapter.ERROR);
               Toast.makeText(mContext, "Packet Counts : "+pktCnts, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private View.OnClickListener mListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId())
            {
                // Enable acts only from STATE_OFF. In STATE_ON, or while Bluetooth is turning on
                // or off, the click only logs.
                case R.id.EnableLEMode:   // Enable Bluetooth BT and LE mode test

                    Log.i("BluetoothLEDutMode", "Bluetooth LE Test mode Enable");
                    if(mAdapter.getState() == BluetoothAdapter.STATE_OFF){
                        Toast.makeText(mContext, "Starting to activate Bluetooth", Toast.LENGTH_SHORT).show();
                        mAdapter.enable();
                    } else if (mAdapter.getState() == BluetoothAdapter.STATE_ON) {

                    }
                break;

                case R.id.DisableLEMode:

                    Log.i("BluetoothLEDutMode", "Bluetooth LE Test mode Disable");
                    DisableBluetoothLEDUTMode();
                break;

                case R.id.enableLEfor2Wire:   // Enable Bluetooth BT and LE mode test via 2 wires

                    Log.i("BluetoothLEDutMode", "Enable Bluetooth LE Test mode(via 2 wires)");
                    Toast.makeText(mContext, "Enable Bluetooth LE Test mode(via 2 wires)", Toast.LENGTH_SHORT).show();
                    // This path neither checks nor changes the Bluetooth state; it only starts the
                    // init service and holds the wake lock.
                    EnableBluetoothLEDUTMode();
                break;

                case R.id.btnTestEnd: // End the test
    
                    Log.i("BluetoothLEDutMode", "Bluetooth LE Test End");
                    Toast.makeText(mContext, "Test End", Toast.LENGTH_SHORT).show();
                    // Test end calls leTestMode with 3 and two -1 arguments, the same
                    // three-argument form the Rx spinner uses.
                    mAdapter.leTestMode(3, -1, -1);
                break;
            }            
        }
    };

    /**
     * One class serves all five spinners and tells them apart by parent id, so a new spinner needs
     * its own case in the switch below.
     */
    private class MySpnListener implements AdapterView.OnItemSelectedListener
    {
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
        {

            // The packet-size field is looked up and parsed on every selection, before the switch,
            // so a transmit test uses whatever the field holds at that moment. Example: "37" sets
            // mPacketLength to 37; an empty field throws, and the previous value, 255 at start, is
            // kept.
            mLePacketSize = (EditText)findViewById(R.id.packet_size);

            if(mLePacketSize != null) {

                packetSizeText = mLePacketSize.getText().toString();
                Log.e("BluetoothLEDutMode", "STR: " + packetSizeText);
                try {
                    mPacketLength = Integer.parseInt(packetSizeText);
                } catch (NumberFormatException e) {
                    // Keep the previous packet length when the field is not a number
                    Log.e("BluetoothLEDutMode", "Invalid packet size: " + packetSizeText);
                }
                Log.e("BluetoothLEDutMode", "mPacketlength: " + mPacketLength);
            } else {
                Log.d("BluetoothLEDutMode", "LE Packet Fail");
            }

            // Position 0 sends nothing in any spinner: Output and Modulation have an empty case 0,
            // and the other three have no case 0. Android reports the initial selection, position
            // 0, once an adapter is set.
            switch (parent.getId()) {

                case R.id.spnOutput:
                    switch (pos){
                        case 0:
                            break;
                        case 1:
                            Toast.makeText(mContext, "Output : Low Ch", Toast.LENGTH_SHORT).show();
                            // Transmit calls pass 2, a channel, a pattern number and
                            // mPacketLength. Positions 1, 2 and 3 map to channels 0, 19 and 39,
                            // matching the Low, Mid and Max labels.
                            mAdapter.leTestMode(2, 0, 0, mPacketLength);
                            break;
                        case 2:
                            Toast.makeText(mContext, "Output : Mid Ch", Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 19, 0, mPacketLength);
                            break;
                        case 3:
                            Toast.makeText(mContext, "Output : Max Ch", Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 39, 0, mPacketLength);
                            break;
    
                        default:
                            Log.e("BluetoothLEDutMode", "[Dev_Output Power]MySpnListener:onItemSelected:pos = " + pos);
                    }
                    break;
                case R.id.spnMod:
                    switch (pos){
                        case 0:
                            break;

                        case 1:
                            Toast.makeText(mContext, "Modulation : Low Ch with 0x0F" , Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 0, 1, mPacketLength); //PATTERN_0F
                            break;
                        case 2:
                            Toast.makeText(mContext, "Modulation : Mid Ch with 0x0F" , Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 19, 1, mPacketLength); //PATTERN_0F
                            break;
                        case 3:
                            Toast.makeText(mContext, "Modulation : Max Ch with 0x0F" , Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 39, 1, mPacketLength); //PATTERN_0F
                            break;

                        // Positions 4 to 6 repeat channels 0, 19 and 39 with pattern 2 instead of
                        // 1, as the 0xAA labels show.
                        case 4:
                            Toast.makeText(mContext, "Modulation : Low Ch with 0xAA" , Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 0, 2, mPacketLength); //PATTERN_AA
                            break;
                        case 5:
                            Toast.makeText(mContext, "Modulation : Mid Ch with 0xAA" , Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 19, 2, mPacketLength); //PATTERN_AA
                            break;
                        case 6:
                            Toast.makeText(mContext, "Modulation : Max Ch with 0xAA" , Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 39, 2, mPacketLength); //PATTERN_AA
                            break;
    
                        default:
                            Log.e("BluetoothLEDutMode", "[Dev_Modulation]MySpnListener:onItemSelected:pos = " + pos);

                    }
                    break;
                case R.id.spnCarrierFrq:
                    switch (pos){

                        case 1:
                            Toast.makeText(mContext, "Carrier frequency : Low Ch", Toast.LENGTH_SHORT).show();
                            // Carrier frequency sends exactly the same calls as Modulation
                            // positions 4 to 6.
                            mAdapter.leTestMode(2, 0, 2, mPacketLength); //PATTERN_AA
                            break;
                        case 2:
                            Toast.makeText(mContext, "Carrier frequency : Mid Ch", Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 19, 2, mPacketLength); //PATTERN_AA
                            break;
                        case 3:
                            Toast.makeText(mContext, "Carrier frequency : Max Ch", Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 39, 2, mPacketLength); //PATTERN_AA
                            break;
                    }
                    break;
                case R.id.spnInBand:
                    switch (pos){

                        case 1:
                            Toast.makeText(mContext, "In-band Emissions : Ch.2", Toast.LENGTH_SHORT).show();
                            // In-band uses channels 2, 19 and 37 rather than 0, 19 and 39, with
                            // pattern 0 as in the Output spinner.
                            mAdapter.leTestMode(2, 2, 0, mPacketLength);
                            break;
                        case 2:
                            Toast.makeText(mContext, "In-band Emissions : Ch.19", Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 19, 0, mPacketLength);
                            break;
                        case 3:
                            Toast.makeText(mContext, "In-band Emissions : Ch.37", Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(2, 37, 0, mPacketLength);
                            break;
                    }
                    break;
                case R.id.spnRxTest:
                    switch (pos){
    
                        case 1:
                            Toast.makeText(mContext, "Rx Test : Low Ch", Toast.LENGTH_SHORT).show();
                            // Rx uses the three-argument form with 1 first and -1 last, so
                            // mPacketLength is parsed but not passed.
                            mAdapter.leTestMode(1, 0, -1);
                            break;
                        case 2:
                            Toast.makeText(mContext, "Rx Test : Mid Ch", Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(1, 19, -1);
                            break;
                        case 3:
                            Toast.makeText(mContext, "Rx Test : Max Ch", Toast.LENGTH_SHORT).show();
                            mAdapter.leTestMode(1, 39, -1);
                            break;
                    }
                    break;
                // Reached only for a parent id that none of the cases above names.
                default:
                    Log.e("BluetoothLEDutMode", "[Dev_TxLow]case default = " + pos);
                    Toast.makeText(mContext, "case default", Toast.LENGTH_SHORT).show();
            }
        }

        public void onNothingSelected(AdapterView<?> parent)
        {
            Toast.makeText(mContext, "onNothingSelected", Toast.LENGTH_SHORT).show();
        }
    }

}
