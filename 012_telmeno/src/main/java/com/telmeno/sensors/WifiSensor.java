/*
 * Collects Wi-Fi access-point scans on a dedicated looper thread and delivers each finished
 * measurement to an optional DataListener and to the sensor observer. The constructor starts the
 * thread, whose run creates an EventHandler and calls initialize to turn Wi-Fi on. startSensing,
 * stopSensing and reset post handler messages (1 scan delay elapsed, 2 start, 3 stop, 4 reset), so
 * scanner state changes happen on that thread. A running scanner holds wake and Wi-Fi locks and
 * registers three broadcast receivers, then loops: launchScan requests a scan and posts message 1
 * one second later, result broadcasts fill currentMeasurement, and processScanResults delivers it
 * and launches the next scan. status is 0 before setup, -1 on failure, 1 when ready and 2 while
 * scanning.
 */
package com.telmeno.sensors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.telmeno.helpers.Logger;
import com.telmeno.models.BaseSensor;
import com.telmeno.models.DataListener;
import com.telmeno.models.WifiMeasurement;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.TSENSORTYPE;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WifiSensor extends BaseSensor {

	/**
	 * Used for system services and receiver registration; cleared by finalize.
	 */
	private ContextWrapper context = null;
	
	private IntentFilter scanResultsFilter = null;
	private IntentFilter supplicantFilter = null;
	private IntentFilter wifiStateFilter = null; 
	private WifiManager wifiManager = null;
	private boolean wifiEnabled = false;
	/**
	 * Wall-clock times of the current scan request and of its latest result broadcast; reset()
	 * measures its 5-second spacing from lastScanStart.
	 */
	private long lastScanStart, scanEnd;
	private long lastDataReset = 0;  //time of the last delivered measurement, throttles data connectivity resets
	/**
	 * Accumulates results of the scan in progress; created on each scanner start, nulled on stop,
	 * and cleared before every new scan and after every delivery.
	 */
	private WifiMeasurement currentMeasurement = null;
	/**
	 * Holds the same reference as currentMeasurement once a measurement is delivered, not a copy,
	 * so it is cleared along with it.
	 */
	private WifiMeasurement lastMeasurement = null;
	
	
	private WifiManager.WifiLock wifiLock = null;
	private ScanResultReceiver scanReceiver = null;
	private SupplicantStateReceiver supplicantReceiver = null;
	private NetworkStateReceiver networkReceiver = null;
	/**
	 * Set by message 1 once the one-second scan delay has passed; while true, the next result
	 * broadcast delivers the measurement.
	 */
	private boolean scanRequested = false;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;
	private boolean resetPending = false;
	private boolean enabledByApp = false;
	private DataListener listener = null;
	/**
	 * Configurations disabled by optimization, kept so restoreSavedNetworks can enable them again
	 * by id.
	 */
	private ArrayList<WifiConfiguration> savedNetworks = null; 
	private PhoneStateListener phoneStateListener = null;
	private boolean optimEnabled = false;
	/**
	 * True between disableSavedNetworks and restoreSavedNetworks, so neither of them runs twice in
	 * a row.
	 */
	private boolean networksDisabled = false;
	/**
	 * BSSID of the last associated access point, used only to log changes of access point.
	 */
	private String lastBssid = null;
	/**
	 * Set while a stop and delayed restart for a better access point are in flight, so
	 * processScanResults does not launch another scan.
	 */
	boolean reconnecting = false;
	/**
	 * Milliseconds from startTime to the last delivered measurement, or -1 before the first
	 * delivery; hasBetterAp ignores candidates while it is under 10 000.
	 */
	private long lastScanElapsed = -1;

	/**
	 * Set at construction and again when a better-access-point restart runs.
	 */
	private long startTime = 0;
	/**
	 * These flags are static, so they are shared by every WifiSensor in the process: while one
	 * instance has a receiver registered, another instance's register() does nothing.
	 */
	private static boolean scanReceiverRegistered = false;
	private static boolean supplicantReceiverRegistered = false;
	private static boolean networkReceiverRegistered = false;
	
	/**
	 * Created on the sensor thread in run(); until then it is null and startSensing returns false.
	 */
	private EventHandler handler = null;

	/**
	 * Threaded class to collect Wifi sensor data
	 * 
	 * @param baseContext
	 *            Context of the main activity
	 * @param observer
	 *            Observer receiving the new wifi measurements
	 * @param enableOptimization
	 *            set it true to enable scan optimization
	 */

	public WifiSensor(ContextWrapper baseContext,
			ISensorObserver observer, boolean enableOptimization) {
		
		
		super();
		
		setObserver(observer);

		status = 0;

		if (baseContext == null)
			status = -1;

		this.context = baseContext;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		optimEnabled = enableOptimization;
		
		startTime = System.currentTimeMillis();

		// The thread starts after the fields above are assigned; initialize() runs on it and
		// reads context, wifiManager and optimEnabled.
		thread = new Thread(this);
		thread.setName("WS_Thread");
		thread.start();
	}

	/**
	 * Sensor thread method. Launches initialization
	 */
	@Override
	public void run() {
		// Looper.prepare must come before the EventHandler is built so the handler binds to this
		// thread's queue; every message therefore runs on WS_Thread.
		Looper.prepare();
		// handler belongs to this instance and is owned by its sensor thread.
		this.handler = new EventHandler(this);
		// idle 1 means no scan is running; reset() queues nothing until a scanner start sets it to
		// 0.
		idle = 1;
		initialize();
		// Blocks here, dispatching handler messages for the rest of the thread's life.
		Looper.loop();
	}
	
	@Override
	protected void finalize() {
		listener = null;
		context = null;
		wifiManager = null;
	}

	/**
	 * Used to initialize the Wifi sensor subsystem, turns Wifi on, starts
	 * telephony monitor and initializes local variables
	 */
	private synchronized void initialize() {
		// Setup is skipped when construction already marked failure.
		if (status != 0)
			return;
		
		if(optimEnabled) {
			// The listener tracks mobile data: a change from disconnected to another state arms
			// reconnectPending, a later drop records disconnectTime, and a further DISCONNECTED
			// report more than 6 s after that drop calls dataConnectivityReset. Example:
			// connected, drop at t=0, DISCONNECTED reported again at t=7 s triggers the reset; the
			// same report at t=5 s does not.
			phoneStateListener = new PhoneStateListener() {
				public long disconnectTime = 0;
				public int lastState = TelephonyManager.DATA_DISCONNECTED;
				public boolean reconnectPending = false;

				public void onDataConnectionStateChanged(int state) {
					String stateName;
					switch (state) {
					case TelephonyManager.DATA_DISCONNECTED:
						stateName = "DATA_DISCONNECTED";
						break;
					case TelephonyManager.DATA_CONNECTING:
						stateName = "DATA_CONNECTING";
						break;
					case TelephonyManager.DATA_CONNECTED:
						stateName = "DATA_CONNECTED";
						break;
					case TelephonyManager.DATA_SUSPENDED:
						stateName = "DATA_SUSPENDED";
						break;
					default:
						stateName = "UNKNOWN";
						break;
					}
					Logger.debug(getClass().getName(), "Telephony Data " + "state --> " + stateName);
					// check if disconnected
					if (state == TelephonyManager.DATA_DISCONNECTED) {
						// check if just disconnected
						if (lastState != TelephonyManager.DATA_DISCONNECTED) {
							disconnectTime = System.currentTimeMillis();
						} else { // check if already disconnected for a long time
							if ((System.currentTimeMillis() - disconnectTime) > 6000 && reconnectPending) {
								
								dataConnectivityReset();
								reconnectPending = false;
							}
						}
					} else { // if CONNECTED now and DISCONNECTED before, set
								// pending reset
						if (lastState == TelephonyManager.DATA_DISCONNECTED)
							reconnectPending = true;
					}
					lastState = state;
				}
			};

			TelephonyManager phoneMng = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// startWifiScanner registers this listener again and stopWifiScanner removes it.
			phoneMng.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
			
		}
		// wifiEnabled records the state before any attempt to turn Wi-Fi on.
		if (wifiManager == null)
			wifiEnabled = false;
		else
			wifiEnabled = wifiManager.isWifiEnabled();
		// If Wi-Fi was already on, status stays 0; startWifiScanner later promotes it to 1 once it
		// sees Wi-Fi enabled.
		if (wifiManager != null && !wifiManager.isWifiEnabled()) {
			if (turnWifiOn())
				status = 1;
			else
				status = -1;
		}
		
	}
	

	/**
	 * Called from the telephony listener; acts only when no measurement has been delivered for
	 * more than 6 s, since lastDataReset is updated on every delivery. Example: last delivery 4 s
	 * ago, nothing happens; 8 s ago, Wi-Fi is cycled and reset() is asked to queue a scanner
	 * reset.
	 */
	protected void dataConnectivityReset() {

		
		
		if ((System.currentTimeMillis() - lastDataReset) > 6000) 
			{
			try {
				
				if(wifiManager.isWifiEnabled()) {
					// Wifi is turned off and on again here before reset(); resetWifi returns early
					// when Wifi is disabled, so it would not undo this disable.
					wifiManager.setWifiEnabled(false);
					// Half a second passes before re-enabling; turnWifiOn then waits up to 10 s
					// for the enabled state.
					Thread.sleep(500);
					turnWifiOn();
				}
				
			} catch (SecurityException ex) {
				Logger.error(WifiSensor.this.getClass().getName(),"SecurityException : " + ex.toString());
				
			} catch (InterruptedException ex) {
			} catch (Exception ex) {
				Logger.error(getClass().getName(),"Exception : "+ ex.toString());
			}

			Logger.debug(getClass().getName(), "dataConnectivitySuggestsReset!");
			// reset() runs even when toggling threw or Wi-Fi was off; it queues nothing unless a
			// scan is running.
			reset();
			
			
				
		}

	}

	/**
	 * Returns whether Wi-Fi is enabled at the time of the call, not whether the scanner started.
	 */
	@Override
	public boolean start() {
		
		Logger.info(getClass().getName(), "Starting Wifi sensors from native .....");
		sendCommand(0, 0);
		
		return isWifiOn();
	}

	/**
	 * True only while the scanner is active, from the end of startWifiScanner until
	 * stopWifiScanner.
	 */
	@Override
	public boolean isRunning() {
		return (status == 2);
	}

	@Override
	public void stop() {
		Logger.info(getClass().getName(), "Stoping Wifi sensors from native .....");
		sendCommand(1, 0);
	}

	@Override
	public boolean reset() {

		// At most one reset is queued at a time; resetPending is cleared by resetWifi, by a scanner
		// stop, which drops the queued reset, or when a scan yields data.
		if (idle == 0 && !resetPending) 
		{
			
			
			resetPending = true;
			long now = System.currentTimeMillis();
			long elapsed =  now - lastScanStart;
			// Example: a scan began 1.8 s ago, so elapsed is 1800 and message 4 is delayed by 3200
			// ms; after 5 s or more it is posted at once.
			if(elapsed >= 5000)
			{
				Logger.debug(getClass().getName(), "MSG_RESET message posted");
				handler.sendEmptyMessage(4);
			}
			else{
				long ms2wait = 5000 - elapsed;
				Logger.debug(getClass().getName(), "MSG_RESET message posted with a " +ms2wait + "ms delay");
				handler.sendEmptyMessageDelayed(4, ms2wait);
			}
		}

		// Reports Wi-Fi state whether or not a reset was queued.
		return this.isWifiOn();
	}

	/**
	 * Handles message 4 on the sensor thread.
	 */
	private void resetWifi() {

		// The queued reset is taken here, so a later reset() can queue another even when this one
		// returns early.
		resetPending = false;
		if (wifiManager != null && !wifiManager.isWifiEnabled())
			return;

		Logger.debug(getClass().getName(), "reset lvl1");
		int previousState = status;

		// Only a running scanner is reset.
		if (status != 2)
			return;
		// stop and start run inline, as this method executes on the handler thread: queued there,
		// the start would be refused while the stop still waits (status stays 2) and the stop
		// would leave the scanner stopped.
		stopWifiScanner();
		// A supplicant not in COMPLETED means the radio is also cycled off and on, each step
		// waiting up to about 10 s.
		if (wifiManager.getConnectionInfo() != null
				&& wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED) {
			Logger.debug(getClass().getName(), "reset lvl2");
			turnWifiOff();
			turnWifiOn();
		}
		// previousState is 2 here because of the check above, so the scanner restarts after the
		// stop.
		if (previousState == 2)
			startWifiScanner();
	}

	/**
	 * Only posts message 2; the scanner starts later on the sensor thread, so true means the
	 * request was queued.
	 */
	@Override
	public boolean startSensing() {
		
		if (handler != null)
			handler.sendEmptyMessage(2);
		else
			return false;
		return true;
	}

	
	/**
	 * Runs on the sensor thread via message 2. From status 1 it takes a partial wake lock and a
	 * full Wi-Fi lock, creates a fresh measurement, applies optimization, registers the receivers
	 * and telephony listener, and launches the first scan; from status 2 it only drops further
	 * queued starts; otherwise it logs and returns.
	 */
	private void startWifiScanner() {
		wifiEnabled = (wifiManager != null ? wifiManager.isWifiEnabled()
				: false);
		// Any non-running status, including 0 left by initialize or -1, becomes 1 whenever Wi-Fi
		// is on.
		if (status != 2 && wifiManager != null &&wifiManager.isWifiEnabled())
			status = 1;

		if (status == 1) {
			powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
			if (wakeLock != null)
				if (!wakeLock.isHeld()) {
					wakeLock.acquire();
					if (!wakeLock.isHeld())
						Logger.info(getClass().getName(), "Unable to hold wakeLock.");
				}

			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "com.telmeno.Nao");
			// Not reference counted, so one release frees the lock however many times it was
			// acquired.
			wifiLock.setReferenceCounted(false);

			currentMeasurement = new WifiMeasurement();
			// Disables saved networks when optimization is on, since status is 1 at this point.
			setOptimization(optimEnabled);
			
			if (wifiLock != null)
				if (!wifiLock.isHeld())
					wifiLock.acquire();
			

			
			scanResultsFilter = new IntentFilter();
			scanResultsFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

			supplicantFilter = new IntentFilter();
			supplicantFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

			wifiStateFilter = new IntentFilter();
			wifiStateFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			

			scanReceiver = new ScanResultReceiver();
			supplicantReceiver = new SupplicantStateReceiver();
			networkReceiver = new NetworkStateReceiver();

			scanReceiver.register();
			supplicantReceiver.register();
			networkReceiver.register();
			if (phoneStateListener != null)
				((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

			boolean res = launchScan();
			// launchScan is retried up to 9 more times, one second apart, so the handler thread
			// can block here for roughly 9 seconds before the sensor is marked running.
			for (int i = 0; i < 9 && !res; i++) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				} finally {
					res = launchScan();
				}
			}
			// status 2 and idle 0 are set even if every launchScan attempt failed.
			status = 2;
			idle = 0;
		} else if (status == 2) {
			handler.removeMessages(2);
		} else {
			Logger.info(getClass().getName(),"cannot start Wifi scanner (not ready)");
		}
	}

	/**
	 * Posts message 3, then polls up to 10 times at 20 ms (200 ms) for status to leave 2, and
	 * returns after that whether or not the stop has run.
	 */
	public void stopSensing() {

		

		if (handler != null)
			handler.sendEmptyMessage(3);
		try {
			for (int i = 0; i < 10 && status == 2; i++) {
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Handles message 3 and also runs inline from resetWifi. It first discards every queued scan,
	 * start, stop and reset message; only when running does it unregister the receivers and
	 * telephony listener, release both locks and restore networks, returning to status 1 with idle
	 * 1.
	 */
	private synchronized void stopWifiScanner() {
		if (handler != null) {
			handler.removeMessages(1);
			handler.removeMessages(4);
			handler.removeMessages(2);
			handler.removeMessages(3);
			scanRequested = false;
			resetPending = false;
		}

		if (status == 2) {
			if (scanReceiver != null)
				scanReceiver.unregister();
			if (supplicantReceiver != null)
				supplicantReceiver.unregister();
			if (networkReceiver != null)
				networkReceiver.unregister();
			// The telephony monitor stops with the scanner; the scanner's start listens again.
			if (phoneStateListener != null)
				((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			if (wifiLock != null)
				if (wifiLock.isHeld())
					wifiLock.release();
			if (wakeLock != null)
				if (wakeLock.isHeld())
					wakeLock.release();

			// Optimization is switched off here, which enables again the networks it disabled
			// when optimization was on.
			setOptimization(false);
			

			// Because setOptimization(false) also stores false in optimEnabled, a later start
			// keeps saved networks enabled unless setOptimization(true) is called again; the
			// per-run objects are dropped so the next start creates new ones.
			currentMeasurement = null;
			scanReceiver = null;
			supplicantReceiver = null;
			networkReceiver = null;
			scanResultsFilter = null;
			supplicantFilter = null;
			wifiStateFilter = null;
			wifiLock = null;
			wakeLock = null;
			status = 1;
			idle = 1;
		} else {
			Logger.info(getClass().getName(),"cannot stop Wifi scanner (not running)");

		}
	}

	/**
	 * Optional; with null, only the observer receives measurements.
	 */
	public void setListener(DataListener dl) {
		listener = dl;
	}

	/**
	 * Called with true from the result broadcast and with false from message 1; results are
	 * appended only for true. Delivery happens once scanRequested is set, and hands
	 * currentMeasurement to the listener and the observer, clears it, may restart the scanner for
	 * a better access point, logs BSSID changes and launches the next scan. Being synchronized,
	 * the broadcast and the sensor thread do not interleave inside it.
	 */
	public synchronized void processScanResults(boolean ok) {

		
		// Process scan results asynchronously, e.g. add wifi ap to the list.
		if (status != 2)
			return;
		if (ok)
		{
			scanEnd = System.currentTimeMillis();
			if (currentMeasurement != null)
				currentMeasurement.addScanResults(wifiManager
						.getScanResults(), lastScanStart, scanEnd);

				
			// A scan that produced entries cancels a queued reset, since scanning evidently works.
			if (resetPending && currentMeasurement != null
					&& currentMeasurement.size() > 0) {
				if (handler != null)
					handler.removeMessages(4);
				resetPending = false;
				Logger.debug(getClass().getName(),"Removing pending MSG_RESET messages from the queue");

			}
			
		}
	

		// Example: message 1 arrives while currentMeasurement is empty, so it only sets
		// scanRequested; the next result broadcast then adds entries and delivers them here.
		if (scanRequested) {

			
			lastScanElapsed =  System.currentTimeMillis() - startTime;
			lastMeasurement = currentMeasurement;

			if (listener != null)
				listener.onMeasurement(currentMeasurement);
			
			if (observer != null) {
				// toBytes is taken before the clear below, so the observer receives this scan's
				// data.
				observer.notifyOfNewData(TSENSORTYPE.WIFI,currentMeasurement.toBytes());
			}
			
			// Marks the delivery time that dataConnectivityReset uses to throttle resets.
			lastDataReset = System.currentTimeMillis();
			scanRequested = false;
			currentMeasurement.clear();

			try {

				if (hasBetterAp()) {
					
					reconnecting = true;
					sendCommand(1, 0);
					// The start is sent 2.5 s after the stop from the handler thread, so this
					// thread does not wait for it.
					handler.postDelayed(new Runnable() {
						public void run() {
							sendCommand(0, 0);
							startTime = System.currentTimeMillis();
						}
					}, 2500);
				}
				// lastBssid starts non-null so the equalsIgnoreCase call below has a receiver; the
				// first associated BSSID is then logged and stored.
				if (lastBssid == null) {
					lastBssid = new String();
				}

				if (lastBssid != null && wifiManager != null &&  wifiManager.getConnectionInfo() != null
						&& wifiManager.getConnectionInfo().getSupplicantState() != null 
						&& (wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.ASSOCIATED)
						 || wifiManager.getConnectionInfo().getSupplicantState().equals(SupplicantState.COMPLETED))
					&& wifiManager.getConnectionInfo().getBSSID() != null) {
					if (!lastBssid.equalsIgnoreCase(wifiManager
							.getConnectionInfo().getBSSID())) {
						Logger
								.info(getClass().getName(), lastBssid
										+ " - [ "
										+ wifiManager.getConnectionInfo()
												.getBSSID() + " ]");
						lastBssid = wifiManager.getConnectionInfo().getBSSID();

					}
				}
			} catch (NullPointerException ne) {
				Logger.error(getClass().getName(), ne.toString());
			}

			// Without a pending reconnect, each delivery starts the next scan at once, which keeps
			// the scan loop going.
			if (!reconnecting)
				launchScan();
			reconnecting = false;
			
		}

	}

	/**
	 * Looks for an access point on the connected SSID with a different BSSID and a stronger level
	 * than the current link, only when the link RSSI is -70 dBm or lower. Example: link at -75 and
	 * a same-SSID result at -62 gives true; a link at -65 returns false before the scan list is
	 * read. Any find is discarded while the last delivery came less than 10 s after startTime.
	 */
	private boolean hasBetterAp() {
		boolean result = false;

		if (wifiManager == null)
			return false;
		if (wifiManager.getConnectionInfo() == null)
			return false;
		SupplicantState state = wifiManager.getConnectionInfo()
				.getSupplicantState();

		if (state == null)
			return false;

		if (state.equals(SupplicantState.ASSOCIATED)&&state.equals(SupplicantState.COMPLETED))
			return false;

		if (wifiManager.getConnectionInfo().getRssi() > -70)
			return false;

		List<ScanResult> res = wifiManager.getScanResults();
		if (res != null) {
			for (int i = 0; i < res.size(); i++) {

				if (res.get(i).SSID.equals(wifiManager.getConnectionInfo()
						.getSSID())
						&& !res.get(i).BSSID.equals(wifiManager
								.getConnectionInfo().getBSSID())) {

					if (res.get(i).level > wifiManager.getConnectionInfo()
							.getRssi()) {
						result = true;
						break;
					}
				}
			}
		}
		if (lastScanElapsed != -1 && lastScanElapsed < 10000)
			result = false;

		return result;
	}

	/**
	 * Requests Wi-Fi on and polls up to 40 times at 250 ms, so it can block about 10 s; it returns
	 * true only if Wi-Fi reads enabled afterwards. The manager is fetched again from the context
	 * inside the lock, and exceptions from the request are logged, leaving the result to the final
	 * enabled check.
	 */
	private boolean turnWifiOn() {
		boolean result = true;

		if (context == null) {
			Logger.error(getClass().getName(), "Error turnWifiOn : ContextWrapper is null!");
			return false;
		}

		synchronized (wifiManager) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if (wifiManager == null)
				return false;

			try {
				if (!enabledByApp) {
					enabledByApp = true;
				}
				wifiManager.setWifiEnabled(true);
				for (int i = 0; i < 40 && !wifiManager.isWifiEnabled(); i++)
					Thread.sleep(250);
			} catch (Exception ex) {
				Logger.error(getClass().getName(),"Exception: " + ex.toString());
			}

			if (wifiManager.isWifiEnabled())
				Logger.debug(getClass().getName(), "Wifi enabled");
			else {
				Logger.error(getClass().getName(), "Error : cannot enable Wifi!");
				result = false;
			}
		}

		return result;
	}

	/**
	 * Requests Wi-Fi off and polls every 500 ms up to 20 times (about 10 s), returning whether it
	 * is off at the end; an interrupted sleep just moves on to the next check.
	 */
	private boolean turnWifiOff() {
		synchronized (wifiManager) {
			if (wifiManager == null)
				return false;
			wifiManager.setWifiEnabled(false);
			int c = 0;
			for (; c < 20; c++) {
				if (wifiManager.isWifiEnabled())
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
				else
					break;
			}

			return !wifiManager.isWifiEnabled();
		}
	}
	

	/**
	 * Clears the measurement and stamps lastScanStart, then asks the platform for a scan. On
	 * success it sleeps 100 ms and posts message 1 with a 1000 ms delay; false means no message 1
	 * was posted because startScan failed, the handler is missing or posting failed. It runs on
	 * the calling thread: the sensor thread at start, or whichever thread is delivering a
	 * measurement.
	 */
	private synchronized boolean launchScan() {
    
		
		//the most important role of this fxn is scan
	
		if (currentMeasurement != null)
			currentMeasurement.clear();

		lastScanStart = System.currentTimeMillis();

		boolean scanRequestOk = false;
		if (wifiManager != null) {
			scanRequestOk = wifiManager.startScan();
			if (!scanRequestOk)
				Logger.debug(getClass().getName(), "Error in launchScan(): mWifiMng.startScan() failed!");
		}

		if (handler != null) {
			if (scanRequestOk) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}

				Message msg = Message.obtain(handler, 1);

				if (null == msg) {
					scanRequestOk = false;
				} else {
					scanRequestOk = handler.sendMessageDelayed(msg, 1000);
				}

			}
		} else {
			Logger.debug(getClass().getName(),
					"Error in launchScan(): mWifiCollectorHandler is null!");
			scanRequestOk = false;
		}
		if (!scanRequestOk)
			Logger.error(getClass().getName(),
					"Error: cannot start a new wifi scan!");

		return scanRequestOk;
	}


	/**
	 * False when the manager is missing, as after finalize.
	 */
	public boolean isWifiOn() {
		if (wifiManager == null)
			return false;
		return wifiManager.isWifiEnabled();
	}

	/**
	 * Enables or disables scan optimization if supported.
	 * 
	 * @param enabled
	 *            set it true to enable
	 */
	public synchronized void setOptimization(boolean enabled) {
		// The flag is always stored, but networks change only in status 1 or 2; in other states
		// the flag takes effect at the next scanner start.
		optimEnabled = enabled;
		if (status == 1 || status == 2) {
			if (!optimEnabled)
				restoreSavedNetworks();
			else
				disableSavedNetworks();
		}
		Logger.debug(getClass().getName(), "ws_optim=" + optimEnabled + " disabled=" + networksDisabled);
	}

	/**
	 * Disconnects if the supplicant is connected or mid-association, then disables each configured
	 * network not already disabled, records it in savedNetworks and saves the configuration.
	 */
	private void disableSavedNetworks() {
		if (wifiManager == null || networksDisabled)
			return;

		SupplicantState wifiSstate = wifiManager.getConnectionInfo().getSupplicantState();

		if (wifiSstate == SupplicantState.COMPLETED || wifiSstate == SupplicantState.ASSOCIATING
				|| wifiSstate == SupplicantState.FOUR_WAY_HANDSHAKE || wifiSstate == SupplicantState.GROUP_HANDSHAKE) {
			wifiManager.disconnect();
		}
		savedNetworks = new ArrayList<WifiConfiguration>();
		List<WifiConfiguration> confNets = wifiManager.getConfiguredNetworks();
		for (WifiConfiguration network : confNets) {
			// Networks already disabled are not recorded, so a restore leaves them disabled.
			if (network.status != WifiConfiguration.Status.DISABLED) {
				savedNetworks.add(network);
				Logger.info(getClass().getName(),"DBG: disable network :" + network.SSID + "  id:"+ network.networkId);
				wifiManager.disableNetwork(network.networkId);
			}

		}
		wifiManager.saveConfiguration();
		networksDisabled = true;
	}

	/**
	 * Does nothing unless disableSavedNetworks ran; otherwise enables each recorded network
	 * without disabling the others (second argument false), saves, clears the record and asks the
	 * supplicant to reassociate.
	 */
	private void restoreSavedNetworks() {
		if (wifiManager == null || !networksDisabled)
			return;

		// enable again, if previously disabled
		if (null != savedNetworks) {
			Iterator<WifiConfiguration> it = savedNetworks.iterator();
			while (it.hasNext()) {
				WifiConfiguration network = it.next();
				// The disabled networks are enabled again by the ids they were disabled with.
				Logger.info(getClass().getName(), "DBG: enable network :" + network.SSID + "  id:"+ network.networkId);
				wifiManager.enableNetwork(network.networkId, false);
			}
		}
		wifiManager.saveConfiguration();
		savedNetworks = null;
		networksDisabled = false;
		wifiManager.reassociate();
	}

	/***************** Inner classes ******************/

	private static class EventHandler extends Handler {

		private WeakReference<WifiSensor> owner;

		public EventHandler(WifiSensor owner){
			this.owner = new WeakReference<WifiSensor>(owner);
		}

		public void handleMessage(Message msg) {
			
			WifiSensor wifiSensor =  this.owner.get();
			
			if (msg == null || wifiSensor==null)
				return;
			switch (msg.what) {

			case 1: // scan delay elapsed
			{
				
				wifiSensor.scanRequested = true;
				// Delivers at once only if results already arrived; otherwise the set flag waits
				// for the next result broadcast.
				if (wifiSensor.currentMeasurement != null
						&& wifiSensor.currentMeasurement.size()	> 0)
					wifiSensor.processScanResults(false);
			}
				break;
			case 2: // scanner start
			{
				wifiSensor.startWifiScanner();
				
				break;
			}
			case 3: // scanner stop
			{	
				wifiSensor.stopWifiScanner();
				break;
			}
			case 4: // reset
			{
				wifiSensor.resetWifi();
				break;
			}
			default:
				Logger.error(this.getClass().getName(),"Unexpected message!");
			}
		}
	}

	/**
	 * Turns every scan-results broadcast into processScanResults(true); registered without a
	 * handler, so onReceive runs on the application's main thread.
	 */
	private class ScanResultReceiver extends BroadcastReceiver {

		public ScanResultReceiver() {
		};

		public void onReceive(Context c, Intent intent) {
			processScanResults(true);
		};

		public void register() {
			if (context != null && scanResultsFilter != null) {
				if (!scanReceiverRegistered) {
					context.registerReceiver(this, scanResultsFilter);
					scanReceiverRegistered = true;
				}
			}
		}

		public void unregister() {
			// An IllegalArgumentException here means the context did not hold this receiver; the
			// flag then stays true.
			if (scanReceiverRegistered && context != null) {
				try {
					context.unregisterReceiver(this);
					scanReceiverRegistered = false;
				} catch (IllegalArgumentException exc) {
					Logger.error(getClass().getName(),exc.toString());
				}
			}
		}
	}

	/**
	 * Queues a reset when one broadcast reports COMPLETED and the next reports DISCONNECTED. The
	 * previous state lives in the receiver, which is recreated on each scanner start, so the first
	 * broadcast after a start only records the state.
	 */
	private class SupplicantStateReceiver extends BroadcastReceiver {
		private SupplicantState lastSupplicantState = null;

		public SupplicantStateReceiver() {
		};

		public void onReceive(Context c, Intent intent) {
			SupplicantState state = intent
					.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			if (lastSupplicantState != null) {
				if (lastSupplicantState == SupplicantState.COMPLETED
						&& state == SupplicantState.DISCONNECTED)
					reset();
			}
			lastSupplicantState = state;

		};

		public void register() {
			if (context != null && supplicantFilter != null) {
				if (!supplicantReceiverRegistered) {
					context.registerReceiver(this, supplicantFilter);
					supplicantReceiverRegistered = true;
				}
			}
		}

		public void unregister() {
			if (supplicantReceiverRegistered) {
				if (context != null) {
					try {
						context.unregisterReceiver(this);
						supplicantReceiverRegistered = false;
					} catch (IllegalArgumentException exc) {
						Logger.error(getClass().getName(),exc.toString());
					}
				}
			}
		}
	}

	/**
	 * Only logs the network state from each broadcast; it changes no sensor state.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver {

		public NetworkStateReceiver() {
		};

		public void onReceive(Context c, Intent intent) {
			NetworkInfo info = intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			Logger.debug(getClass().getName(), "Net state --> "
					+ info.getState().name());
		};

		public void register() {
			if (context != null && wifiStateFilter != null) {
				if (!networkReceiverRegistered) {
					context.registerReceiver(this, wifiStateFilter);
					networkReceiverRegistered = true;
				}
			}
		}

		public void unregister() {
			if (networkReceiverRegistered) {
				try {
					context.unregisterReceiver(this);
					networkReceiverRegistered = false;
				} catch (IllegalArgumentException exc) {
					Logger.error(getClass().getName(),exc.toString());
				}
			}
		}
	}
}
