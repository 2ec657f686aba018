/*
 * Runs Bluetooth test commands that arrive as service-start intents with an integer "CMDID" extra,
 * and reports each outcome as a broadcast carrying a "result" string. onStartCommand maps each id
 * to a helper that drives the default BluetoothAdapter: power on and off, classic and LE
 * discovery, SCO loopback, LE and EDR direct test modes, and a repeating SDP fetch. Results arrive
 * later through mBtReceiver, mLeScanCallback or delayed mHandler messages, and all of them end in
 * bluetoothResponse. Commands that expect a reply register the receiver first, and
 * bluetoothResponse unregisters it, so each registration yields one reply.
 */
package com.sec.android.app.bluetoothtest;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

public class BluetoothTestService extends Service {
	
	/**
	 * Static, so the internal-test loop state lasts across service instances in the same process;
	 * true while the periodic SDP fetch keeps rescheduling itself.
	 */
	private static boolean bInternalTest = false;
	/**
	 * Operation run by bluetoothInternalTest: 0 stops the loop and 1 runs a fetch. Commands 98 and
	 * 99 set it.
	 */
	private static int mInternalOp = 0;
	/**
	 * Target address used when command 98 carries no BTADDR extra; a later 98 with an extra
	 * replaces it for good.
	 */
	private static String mInternalAddr="11:22:33:44:55:66";
	/**
	 * Delay last passed to a delayed handler message; it is only logged when the discovery timeout
	 * fires.
	 */
	private int mTimeout = 0; // default = 0
	/**
	 * Set by command 6. The next bluetoothBleDiscoveryStart consumes it, forcing a 10000 ms
	 * timeout and clearing the flag.
	 */
	private boolean bOn10s =false;
	/**
	 * Discoverable timeout applied once Bluetooth is on: 0 for command 0 and 120 for command 1.
	 */
	private int mDiscoverableTime = 0; // default = 0
	final private BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
 
	/**
	 * -1 when no LE search is running. Values 1 to 9 let a discovery-finished broadcast restart
	 * the LE scan and count up, and 10 or more ends the search.
	 */
	private int mIsBleSearchCount = -1;
 
	private final int BT_DISCOVERY_TIMEOUT = 10000;
	private final int BT_LE_DISCOVERY_TIMEOUT = 20000;
	private final int BT_LE_DISCOVERY_TIMEOUT_ON_10S = 10000;
	private final int BT_INTERNAL_RETRY_TIMEOUT = 30000;
	 
	private static Context mContext;
	/**
	 * Guards stopBtReceiver so that unregisterReceiver runs only while the receiver is registered.
	 */
	private boolean mIsBtReceiverRegistered = false;
	 /**
	  * Set by the first ACTION_FOUND so that later ones are only logged and discovery-finished
	  * does not also report NOT FOUND. It is reset when discovery starts or Bluetooth turns on.
	  */
	 private boolean mIfFound = false;
	private static IntentFilter mIntentFilter;

	 private static BluetoothDevice mBtDevice; 

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.e("BluetoothTestService","onCreate()");
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		mIntentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		mIntentFilter.addAction(BluetoothDevice.ACTION_FOUND);

		mContext =getApplicationContext();
		Log.e("BluetoothTestService","app context is "+mContext);
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		stopBtReceiver();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stays -1 when the extra is absent, which falls through to the unknown-command branch.
		int mCmdId = -1;

		if (intent != null) {
			mCmdId = intent.getIntExtra("CMDID", -1);
			Log.e("BluetoothTestService", "mComID=" + mCmdId);

			// Commands 0 and 1 differ only in discoverable timeout. The receiver is registered
			// before enabling so that the STATE_ON broadcast carrying the reply is caught.
			if (mCmdId == 0) {
				mDiscoverableTime = 0;	
				startBtReceiver();
				bluetoothOn();
			} else if (mCmdId == 1) {
				mDiscoverableTime = 120;						
				startBtReceiver();
				bluetoothOn();
			} else if (mCmdId == 2) {
				startBtReceiver();								
				bluetoothOff();
			} else if (mCmdId == 3) {
				// Command 3 arms no timeout, so only ACTION_FOUND or discovery-finished replies.
				// Command 4 also arms the 10000 ms NOT FOUND timeout.
				startBtReceiver();										
				bluetoothDiscoveryStart(false);
			} else if (mCmdId == 4) {
				startBtReceiver();									
				bluetoothDiscoveryStart(true);
			} else if (mCmdId == 5) {
				Log.e("BluetoothTestService", "BT LE SEARCH START");
				startBtReceiver();											
				bluetoothBleDiscoveryStart(false);
			} else  if(mCmdId == 6){
				// Command 6 starts the LE scan and its 10000 ms timeout before registering the
				// receiver, and the flag stays set until the next command 5.
				bOn10s=true;
				bluetoothBleDiscoveryStartOn10s(true);
				startBtReceiver();
			}
			else if (mCmdId == 7) {
				startBtReceiver();									
				bluetoothDiscoveryStop();
			} else if (mCmdId == 8) {
				startBtReceiver();									
				bluetoothAudioTestStart();
			} else if (mCmdId == 9) {
				startBtReceiver();									
				bluetoothAudioTestStop();
			} else if (mCmdId == 10) {

				// Commands 10 to 28 and 30 to 35 register no receiver and send no reply.
				bluetoothSetDiscoverable();

			} else if (mCmdId == 11) {
				// Arguments are (payload_type, ch). For example, command 14 passes payload 1 and
				// ch 0, which reaches leTestMode(2, 0, 1).
				bluetoothLeTxTest(0, 0);
			} else if (mCmdId == 12) {
				bluetoothLeTxTest(0, 1);
			} else if (mCmdId == 13) {
				bluetoothLeTxTest(0, 2);
			} else if (mCmdId == 14) {
				bluetoothLeTxTest(1, 0);
			} else if (mCmdId == 15) {
				bluetoothLeTxTest(1, 1);
			} else if (mCmdId == 16) {
				bluetoothLeTxTest(1, 2);
			} else if (mCmdId == 17) {
				bluetoothLeTxTest(2, 0);
			} else if (mCmdId == 18) {
				bluetoothLeTxTest(2, 1);
			} else if (mCmdId == 19) {
				bluetoothLeTxTest(2, 2);
			} else if (mCmdId == 20) {
				bluetoothLeTxTest(2, 0);
			} else if (mCmdId == 21) {
				bluetoothLeTxTest(2, 1);
			} else if (mCmdId == 22) {
				bluetoothLeTxTest(2, 2);


			} else if (mCmdId == 23) {
				// ch 3 and 4 ignore payload_type and always pass 0 as the last leTestMode
				// argument.
				bluetoothLeTxTest(0, 3);
			} else if (mCmdId == 24) {
				bluetoothLeTxTest(0, 1);
			} else if (mCmdId == 25) {
				bluetoothLeTxTest(0, 4);
			} else if (mCmdId == 26) {
				bluetoothLeRxTest(0);
			} else if (mCmdId == 27) {
				bluetoothLeRxTest(1);
			} else if (mCmdId == 28) {
				bluetoothLeRxTest(2);
			} else if (mCmdId == 29) {
				startBtReceiver();	
				// Commands 29 and 36 register the receiver because ending a test produces the
				// packet-count broadcast that becomes the reply.
				bluetoothLeDirectTestEnd();

			} else if (mCmdId == 30) {
				bluetoothEdrTxTest(0);
			} else if (mCmdId == 31) {
				bluetoothEdrTxTest(1);
			} else if (mCmdId == 32) {
				bluetoothEdrTxTest(2);
			} else if (mCmdId == 33) {
				bluetoothEdrRxTest(0);
			} else if (mCmdId == 34) {
				bluetoothEdrRxTest(1);
			} else if (mCmdId == 35) {
				bluetoothEdrRxTest(2);
			} else if (mCmdId == 36) {
				startBtReceiver();
				bluetoothEdrTestEnd();
			}
			else if (mCmdId == 98) {
				// A repeat 98 while the loop runs is ignored, so only one rescheduling chain
				// exists at a time.
				if (!bInternalTest) {
					String bt_addr = intent.getStringExtra("BTADDR");
					Log.e("BluetoothTestService", "bt_addr=" + bt_addr);
					mInternalOp = 1;
					// Upper-casing is needed because BluetoothAdapter.checkBluetoothAddress
					// accepts only upper-case hex digits.
					mInternalAddr =  (bt_addr != null) ? bt_addr.toUpperCase() : mInternalAddr;
					bInternalTest = true;
					bluetoothInternalTest();
				}
			} else if (mCmdId == 99) {
				// Stop works even when no loop is running; it just clears the flag and any pending
				// message.
				mInternalOp = 0;
				bluetoothInternalTest();
			} else {
				Log.e("BluetoothTestService", "unknown cmdId, so skip.");
			}
		} else {
			Log.e("BluetoothTestService", "intent is null. so return");
		}

		// Not sticky, so a killed process does not bring the service back with a null intent.
		return Service.START_NOT_STICKY;
	}
	
	private void bluetoothOn() {
		// When the adapter is off, enable() only starts power-up, and the discoverable mode and ON
		// reply come later from the STATE_ON broadcast. When it is already on, both happen here at
		// once.
		if (!mBtAdapter.isEnabled()) {
			mBtAdapter.enable();
		} else {
			mBtAdapter.setDiscoverableTimeout(mDiscoverableTime);
			mBtAdapter.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, 0);
			bluetoothResponse("ON");
		}
	}

	private void bluetoothOff() {
		if (mBtAdapter.isEnabled()) {
			// Drops any pending discovery timeout so it cannot send NOT FOUND after the disable.
			// The OFF reply then comes from the STATE_OFF broadcast.
			mHandler.removeMessages(MSG_BT_DISCOVERY_CANCEL_TIMEOUT);
			mBtAdapter.disable();
		} else {
			bluetoothResponse("OFF");
		}
	}

	private void bluetoothDiscoveryStart(boolean ack) {
		// Cleared so that the first ACTION_FOUND of this run is reported.
		mIfFound = false;
		mBtAdapter.startDiscovery();
		if (ack)
			mHandler.sendEmptyMessageDelayed(MSG_BT_DISCOVERY_CANCEL_TIMEOUT,
					BT_DISCOVERY_TIMEOUT);
	}

	private void bluetoothBleDiscoveryStart(boolean ack) {
		Log.e("BluetoothTestService", "bluetoothBleDiscoveryStart");
		mBtAdapter.startLeScan(mLeScanCallback);		
		// Starts the restart counter at 1, which allows up to nine restarts from
		// discovery-finished broadcasts.
		mIsBleSearchCount = 1;
		// For example, after command 6 has set bOn10s, command 5 runs with ack forced true and a
		// 10000 ms timeout instead of no timeout.
		if(bOn10s){
			mTimeout=BT_LE_DISCOVERY_TIMEOUT_ON_10S;  
			bOn10s=false;
			ack=true;
		}
		else{
			mTimeout=BT_LE_DISCOVERY_TIMEOUT;  
		}
		
		if (ack)
			mHandler.sendEmptyMessageDelayed(MSG_BT_DISCOVERY_CANCEL_TIMEOUT,
					mTimeout);
	}

	private void bluetoothBleDiscoveryStartOn10s(boolean ack) {
		// Unlike bluetoothBleDiscoveryStart, this leaves mIsBleSearchCount unchanged.
		mBtAdapter.startLeScan(mLeScanCallback);	
	
			mTimeout=BT_LE_DISCOVERY_TIMEOUT_ON_10S;  
		
		if (ack)
			mHandler.sendEmptyMessageDelayed(MSG_BT_DISCOVERY_CANCEL_TIMEOUT,
					mTimeout);
	}
	
	/**
	 * Stops classic discovery and the LE scan and drops the pending timeout. It also resets the LE
	 * counter to -1, so a later discovery-finished broadcast reports instead of restarting the
	 * scan.
	 */
	private void bluetoothDiscoveryStop() {
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mHandler.removeMessages(MSG_BT_DISCOVERY_CANCEL_TIMEOUT);
		mIsBleSearchCount = -1;
		mBtAdapter.stopLeScan(mLeScanCallback);
	}

	// The audio test is the controller's SCO loopback.
	private void bluetoothAudioTestStart() {
		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {
			Log.e("BluetoothTestService", "bluetoothAudioTestStart()");
			mBtAdapter.configScoLoopback(true);
		} else {
			Log.e("BluetoothTestService", "BtAdapter is null or not enabled.");
		}
	}

	private void bluetoothAudioTestStop() {
		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {
			Log.e("BluetoothTestService", "bluetoothAudioTestStop()");
			mBtAdapter.configScoLoopback(false);
		} else {
			Log.e("BluetoothTestService", "BtAdapter is null or not enabled.");
		}
	}

	private BroadcastReceiver mBtReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("BluetoothTestService", "BluetoothTest Broadcast Reciever" + intent);

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				Log.e("BluetoothTestService", "BluetoothDevice.ACTION_FOUND");
				// Only the first device found in a run produces a reply; bluetoothDiscoveryStop
				// also removes the pending timeout.
				if (mIfFound) {
					Log.e("BluetoothTestService",
							"BluetoothDevice.ACTION_FOUND:again");
				} else {
					mIfFound = true;
					bluetoothDiscoveryStop();
					bluetoothResponse("FOUND");
				}

			}
			else if (BluetoothAdapter
					.ACTION_STATE_CHANGED.equals(action)) {
				// Defaults to ERROR when the extra is missing, which leads to an NG reply.
				int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				Log.e("BluetoothTestService",
						"BluetoothDevice.ACTTION_STATE_CHANGED, state=" + state);
				if (state == BluetoothAdapter.STATE_ON) {
					Log.e("BluetoothTestService", "BT STATE = ON");
					Log.e("BluetoothTestService", "Give Delay before setting discoverable");
					// Waits 500 ms after power-up before switching to discoverable mode.
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.e("BluetoothTestService", "Setting device to discoverable mode: timeout: " + mDiscoverableTime);
					mBtAdapter.setDiscoverableTimeout(mDiscoverableTime);
					mBtAdapter
					.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, 0);
					mIfFound = false;
					bluetoothResponse("ON");
				} else if (state == BluetoothAdapter.STATE_OFF) {
					Log.e("BluetoothTestService", "BT STATE = OFF");
					bluetoothResponse("OFF");
				} else if (state == BluetoothAdapter.ERROR) {
					bluetoothResponse("NG");
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				Log.e("BluetoothTestService", "ACTION_DISCOVERY_FINISHED");
				// For example, a count of 9 restarts the scan and becomes 10, and the next
				// finished broadcast takes the else branch.
				if ((mIsBleSearchCount > 0)
						&& (mIsBleSearchCount <= 9)) {
					Log.e("BluetoothTestService", "IS BT LE SEARCH");
					mIsBleSearchCount++;
					mTimeout = BT_LE_DISCOVERY_TIMEOUT_ON_10S;
					mBtAdapter.startLeScan(mLeScanCallback);
				} else {
					Log.e("BluetoothTestService", "IS NOT BT LE SEARCH");
					bluetoothDiscoveryStop();
					// Skipped when a device was already reported, so a run never sends both FOUND
					// and NOT FOUND from here.
					if (!mIfFound) {
						bluetoothResponse("NOT FOUND");
					}
				}
			}
				else if ("android.bluetooth.adapter.action.ACTION_LE_TEST_END_COMPLETED"
						.equals(action)) {
					// Integer.MIN_VALUE when the extra is missing, so the reply is then
					// "-2147483648".
					int pktCnts = intent.getIntExtra(
							"android.bluetooth.adapter.extra.EXTRA_LE_PACKET_COUNTS",Integer.MIN_VALUE);
					Log.e("BluetoothTestService", "LE Packet Counts");
					bluetoothResponse(Integer.toString(pktCnts));

				} else if ("android.bluetooth.adapter.action.ACTION_EDR_TEST_END_COMPLETED"
						.equals(action)) {
					int pktCnts = intent.getIntExtra(
							"android.bluetooth.adapter.extra.EXTRA_EDR_PACKET_COUNTS",
							Integer.MIN_VALUE);
					Log.e("BluetoothTestService", "EDR Packet Counts");


					bluetoothResponse(Integer.toString(pktCnts));
				}
		}
	};

	/**
	 * Every reply unregisters the receiver, so further broadcasts go unhandled until some command
	 * registers it again.
	 */
	private void bluetoothResponse(String result) {
		Log.e("BluetoothTestService", "bluetoothResponse :" + result);
		Intent intent = new Intent("com.sec.factory.intent.ACTION_BT_SERVICE_RESPONSE");
		intent.putExtra("result", result);
		sendBroadcast(intent);
		stopBtReceiver();
	}

	private void bluetoothSetDiscoverable() {

		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {
			Log.e("BluetoothTestService", "setDiscoverableTimeout(0)");
			// A timeout of 0 is passed before setting the scan mode, the same as command 0 does on
			// power-up.
			mBtAdapter.setDiscoverableTimeout(0);
			mBtAdapter
			.setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, 0);

		} else {
			Log.e("BluetoothTestService", "BtAdapter is null or not enabled.");
		}
	}

	// Starts an LE direct TX test; ch selects the channel, payload_type the payload pattern.
	private void bluetoothLeTxTest(int payload_type, int ch) {

		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {
			Log.e("BluetoothTestService", "bluetoothLeTxTest()");

			// The outer switch on ch picks the second leTestMode argument (0 to 0, 1 to 19, 2 to
			// 39, 3 to 2, 4 to 37), and the inner switch on payload_type picks the third (0 to 2).
			// Any other value calls nothing.
			switch (ch) {
			case 0:
				switch (payload_type) {
				case 0:
					mBtAdapter.leTestMode(2, 0, 0);
					break;
				case 1:
					mBtAdapter.leTestMode(2, 0, 1);
					break;
				case 2:
					mBtAdapter.leTestMode(2, 0, 2);
					break;
				}
				break;
			case 1:
				switch (payload_type) {
				case 0:
					mBtAdapter.leTestMode(2, 19, 0);
					break;
				case 1:
					mBtAdapter.leTestMode(2, 19, 1);
					break;
				case 2:
					mBtAdapter.leTestMode(2, 19, 2);
					break;
				}
				break;
			case 2:
				switch (payload_type) {
				case 0:
					mBtAdapter.leTestMode(2, 39, 0);
					break;
				case 1:
					mBtAdapter.leTestMode(2, 39, 1);
					break;
				case 2:
					mBtAdapter.leTestMode(2, 39, 2);
					break;
				}
				break;
			case 3:
				mBtAdapter.leTestMode(2, 2, 0);
				break;
			case 4:
				mBtAdapter.leTestMode(2, 37, 0);
				break;
			}

		} else {
			Log.e("BluetoothTestService", "BtAdapter is null or not enabled.");
		}
	}

	private void bluetoothLeRxTest(int ch) {

		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {
			Log.e("BluetoothTestService", "bluetoothLeRxTest()");
			// ch 0, 1 and 2 map to 0, 19 and 39, with -1 as the last argument. Other values call
			// nothing.
			switch (ch) {
			case 0:
				mBtAdapter.leTestMode(1, 0, -1);
				break;
			case 1:
				mBtAdapter.leTestMode(1, 19, -1);
				break;
			case 2:
				mBtAdapter.leTestMode(1, 39, -1);
				break;
			}

		} else {
			Log.e("BluetoothTestService", "BtAdapter is null or not enabled.");
		}
	}

	private void bluetoothLeDirectTestEnd() {
		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {
			Log.e("BluetoothTestService", "bluetoothLeDirectTestEnd()");
			// The packet count comes back through the LE test-end broadcast handled by
			// mBtReceiver.
			mBtAdapter.leTestMode(3, -1, -1);

		} else {
			Log.e("BluetoothTestService", "BtAdapter is null or not enabled.");
		}
	}

	private void bluetoothEdrTxTest(int ch) {
		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {
			Log.e("BluetoothTestService", "bluetoothEdrTxTest()");
			// ch 0, 1 and 2 map to 0, 38 and 78, each with 9 as the second argument. Other values
			// call nothing.
			switch (ch) {
			case 0:
				mBtAdapter.setEdrTxFrequency(0, 9);
				break;
			case 1:
				mBtAdapter.setEdrTxFrequency(38, 9);
				break;
			case 2:
				mBtAdapter.setEdrTxFrequency(78, 9);
				break;
			}

		} else {
			Log.e("BluetoothTestService", "[bluetoothEdrTxTest] BtAdapter is null or not enabled.");
		}
	}

	private void bluetoothEdrRxTest(int ch) {
		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {
			Log.e("BluetoothTestService", "bluetoothEdrRxTest()");
			// Uses the same ch mapping as bluetoothEdrTxTest: 0, 38 and 78.
			switch (ch) {
			case 0:
				mBtAdapter.setEdrRxFrequency(0);
				break;
			case 1:
				mBtAdapter.setEdrRxFrequency(38);
				break;
			case 2:
				mBtAdapter.setEdrRxFrequency(78);
				break;
			}

		} else {
			Log.e("BluetoothTestService", "[bluetoothEdrRxTest] BtAdapter is null or not enabled.");
		}
	}

	private void bluetoothEdrTestEnd() {
		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {
			Log.e("BluetoothTestService", "bluetoothEdrTestEnd()");
			// The packet count comes back through the EDR test-end broadcast handled by
			// mBtReceiver.
			mBtAdapter.setEdrTestEnd();

		} else {
			Log.e("BluetoothTestService", "BtAdapter is null or not enabled.");
		}
	}

	 
	private void bluetoothInternalTest() {

		if ((mBtAdapter != null)
				&& (mBtAdapter.isEnabled() == true)) {

			Log.e("BluetoothTestService", "bluetoothInternalTest (" + mInternalOp
					+ ")" + mInternalAddr);

			// mInternalOp = 0 : stop; 1 : start (address must be valid)
			if ((mInternalOp == 0)
					|| (BluetoothAdapter.checkBluetoothAddress(mInternalAddr)))
				switch (mInternalOp) {
				case 0:
					bInternalTest = false;
					mHandler.removeMessages(MSG_BT_INTERNAL_TEST);
					break;

				case 1:

					Log.e("BluetoothTestService", "BTADDR is " + mInternalAddr);
					// Builds the remote device from the checked address. The SDP fetch result is
					// not handled in this class.
					mBtDevice = mBtAdapter
							.getRemoteDevice(mInternalAddr);
					mBtDevice.fetchUuidsWithSdp();

					// Reschedules itself every 30000 ms while the flag holds. MSG_BT_INTERNAL_TEST
					// calls back here, and mInternalOp stays 1 until command 99.
					if (bInternalTest) {
						mTimeout = BT_INTERNAL_RETRY_TIMEOUT;
						mHandler.sendEmptyMessageDelayed(
								MSG_BT_INTERNAL_TEST, mTimeout);
					}
					break;
					
				default:
					break;

				}

			else {
				Log.e("BluetoothTestService", "BTADDR is not a valid Bluetooth address");
				// An invalid address ends the loop, and so does a disabled adapter below.
				bInternalTest = false;
			}
		} else {
			Log.e("BluetoothTestService", "BtAdapter is null or not enabled.");
			bInternalTest = false;
		}
	}

	/**
	 * Message codes for mHandler: the discovery timeout and the internal-test retry.
	 */
	private static final int MSG_BT_DISCOVERY_CANCEL_TIMEOUT = 0;
	private static final int MSG_BT_INTERNAL_TEST = 1;

	/**
	 * Built without a Looper, so it handles messages on the thread that creates the service.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Reached only when nothing removed the message first; every FOUND path calls
			// bluetoothDiscoveryStop, which removes it.
			case MSG_BT_DISCOVERY_CANCEL_TIMEOUT:
				Log.e("BluetoothTestService", "mTimeout: " + mTimeout);

				Log.e("BluetoothTestService", "MSG_BT_DISCOVERY_CANCEL_TIMEOUT");
				bluetoothDiscoveryStop();
				bluetoothResponse("NOT FOUND");
				break;

			case MSG_BT_INTERNAL_TEST:
				bluetoothInternalTest();
				break;

			default:
				Log.e("BluetoothTestService", "Wrong MSG");
				break;
			}
		};
	};

	/**
	 * Any LE advertisement counts as a match. The reply is sent before the scan is stopped.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			bluetoothResponse("FOUND");
			bluetoothDiscoveryStop();
		}
	};

	 /**
	  * Builds a fresh filter on each call that also covers the LE and EDR test-end actions.
	  */
	 private void startBtReceiver() {
		 IntentFilter mFilter = new IntentFilter();
		 mFilter.addAction(BluetoothDevice.ACTION_FOUND);
		 mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		 mFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		 mFilter.addAction("android.bluetooth.adapter.action.ACTION_LE_TEST_END_COMPLETED");
		 mFilter.addAction("android.bluetooth.adapter.action.ACTION_EDR_TEST_END_COMPLETED");
		 registerReceiver(mBtReceiver, mFilter);
		 mIsBtReceiverRegistered = true;
	 }

	 private void stopBtReceiver() {
		 if (mIsBtReceiverRegistered) {
			 unregisterReceiver(mBtReceiver);
			 mIsBtReceiverRegistered = false;
		 }
	 }

}
