/*
 * Runs a Bluetooth glucose-meter SDK on an Android Handler that callers share through
 * getBlueToothInstance. An initSDK overload must run first: it stores the context, reads the keys
 * from service meta-data, picks BLE or classic transport, registers a connectivity receiver and
 * starts three tick timers. The public methods either call meter commands directly or post numeric
 * message codes through ErrorReporter, and handleMessage turns those codes and the timer ticks
 * into search, connect, timeout, reconnect, upload and result dispatch. Connection state lives in
 * static fields and is broadcast as intents, and close tears the timers, transports and receiver
 * down.
 */
package com.dortano.handler;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.dortano.Impl.SC_BlueToothCallBack;
import com.dortano.Impl.SC_BlueToothSearchCallBack;
import com.dortano.Impl.SC_CmdCallBack;
import com.dortano.Impl.SC_CurrentDataCallBack;
import com.dortano.Impl.SC_DataCallBack;
import com.dortano.Impl.SC_ModifyCodeSetCmdCallBack;
import com.dortano.Impl.SC_TimeSetCmdCallBack;
import com.dortano.bluetoothle.SN_BluetoothLeConnection;
import com.dortano.bluetoothle.SN_BluetoothLeService;
import com.dortano.bluetoothle.BleScanner;
import com.dortano.classic.ClassicConnection;
import com.dortano.classic.ClassicDiscovery;
import com.dortano.ble.MeterCommand;
import com.dortano.ble.RecordRequest;
import com.dortano.cloud.SessionStore;
import com.dortano.d.AppKeys;
import com.dortano.domain.BloodSugarData;
import com.dortano.domain.BlueToothInfo;
import com.dortano.error.InitializationFailure;
import com.dortano.protocols.ProtocolVersion;
import com.dortano.protocols.ProtocolManager;
import com.dortano.utils.LogUtil;
import com.dortano.utils.MessageToast;
import com.dortano.utils.TickTimer;

import java.util.ArrayList;
import java.util.Date;

/**
 * The no-argument Handler constructor binds to the Looper of the thread that first calls
 * getBlueToothInstance, so that thread must have a Looper, and every message and timer tick below
 * is handled on it.
 */
public class SN_MainHandler extends Handler {
	private Context mContext = null;

	/**
	 * Set by resolveAdapter. It may be null where the platform reports no Bluetooth adapter, which
	 * isBlueToothEnable checks for.
	 */
	private static BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Selects the transport for search, connect and disconnect: true uses bleScanner and
	 * bleConnection, false uses classicDiscovery and classicConnection. resolveAdapter, the
	 * three-argument initSDK, connectBlueTooth and setBleSupported all write it.
	 */
	private static boolean bleState = false;
	/**
	 * Set when communication starts (message 4105) and cleared by a new search or an explicit
	 * disconnect. While it is non-null, a dropped or failed link sets reconnecting instead of
	 * giving up.
	 */
	private static String connectedDeviceAddress = null;
	/**
	 * Armed by requestSearch so the 1 s tick can stop the search once the count passes
	 * searchTimeout; the tick clears it after firing once.
	 */
	private static boolean autoConnect = false;
	private static boolean autoSend = false;
	/**
	 * Makes the 1 s tick re-send the connect message (4107) after a link loss or connect error, as
	 * long as connectedDeviceAddress is still known.
	 */
	private static boolean reconnecting = false;
	/**
	 * Set when a BLE connect starts and cleared by 4105 or 4108. While it stays set, the 1 s tick
	 * raises a connect error once the count passes 15.
	 */
	private static boolean connectPending = false;
	/**
	 * Compared with the 1 s timer's count, so the default 3 lets a search run until the count
	 * reaches 4 before it is stopped.
	 */
	private static int searchTimeout = 3;
	/**
	 * 用于200ms tick timer
	 */
	private static TickTimer timer200ms = null;
	/**
	 * 用于1s tick timer
	 */
	private static TickTimer timer1s = null;

	/**
	 * Drives periodic upload attempts through message 32770. isUploadBusy blocks new attempts
	 * while an UploadTask runs.
	 */
	private static TickTimer uploadTimer = null;
	public static boolean isUploadBusy = false;

	private static Thread timer200msThread = null;
	private static Thread timer1sThread = null;
	private static Thread uploadThread = null;

	private static ClassicDiscovery classicDiscovery = null;
	private static ClassicConnection classicConnection = null;

	private static BleScanner bleScanner = null;
	private static SN_BluetoothLeConnection bleConnection = null;

	/**
	 * Filled by readDeviceId during initSDK, or left empty when the phone-state permission is
	 * missing.
	 */
	public static String IMEI = "";
	public static final String ACTION_SN_CONNECTION_STATE_CHANGED = "SN_mainhandler.ACTION_SN_CONNECTION_STATE_CHANGED";
	public static final String ACTION_SN_ERROR_STATE = "SN_mainhandler.ACTION_SN_ERROR_STATE";
	public static final String ACTION_SN_MC_STATE = "SN_mainhandler.ACTION_SN_MC_STATE";

	public static final String EXTRA_CONNECT_STATUS = "EXTRA_CONNECT_STATUS";
	public static final String EXTRA_ERROR_STATUS = "EXTRA_ERROR_STATUS";
	public static final String EXTRA_MC_STATUS = "EXTRA_MC_STATUS";
	// 网络连接状态接收器
	private NetworkReceiver connectivityReceiver;

	public static SN_MainHandler getBlueToothInstance() {
		if (instance == null) {
			instance = new SN_MainHandler();
		}
		return instance;

	}

	private static SN_MainHandler instance = null;

	private SC_BlueToothSearchCallBack<BlueToothInfo> searchCallBack;
	private SC_BlueToothCallBack connectCallBack;
	private SC_CurrentDataCallBack<BloodSugarData> currentDataCallBack;
	/**
	 * Static receiver for pushed readings, sync data and meter status. Unlike currentDataCallBack,
	 * the handler does not clear it after a delivery, and each initSDK resets it to null.
	 */
	private static SC_CurrentDataCallBack<BloodSugarData> dataCallBack = null;
	public static SC_DataCallBack<ArrayList<BloodSugarData>> historyCallBack;

	private SC_CmdCallBack cmdCallBack;
	private SC_TimeSetCmdCallBack timeSetCallBack;
	private SC_ModifyCodeSetCmdCallBack modifyCodeCallBack;

	private SN_MainHandler() {
	}

	/**
	 * Written by sendConnectionState, except that releaseConnection and the disconnected case
	 * (4104) assign it directly without a broadcast. The is... query methods read only this field.
	 */
	private static DeviceState connectionState = DeviceState.STATE_NON;

	/**
	 * The state is broadcast before it is stored, so a receiver that calls isConnected or a
	 * similar query inside onReceive may still see the previous state.
	 */
	private void sendConnectionState(DeviceState state) {
		Intent mIntent = new Intent(SN_MainHandler.ACTION_SN_CONNECTION_STATE_CHANGED);
		int temp_state = this.stateToCode(state);
		Bundle msg = new Bundle();
		msg.putInt(SN_MainHandler.EXTRA_CONNECT_STATUS, temp_state);
		mIntent.putExtras(msg);
		mContext.sendBroadcast(mIntent);
		connectionState = state;
	}

	private void sendErrorState(int error_state) {
		Intent mIntent = new Intent(SN_MainHandler.ACTION_SN_ERROR_STATE);
		Bundle msg = new Bundle();
		msg.putInt(SN_MainHandler.EXTRA_ERROR_STATUS, error_state);
		mIntent.putExtras(msg);
		mContext.sendBroadcast(mIntent);
	}

	private void sendMcState(int mc_state) {
		Intent mIntent = new Intent(SN_MainHandler.ACTION_SN_MC_STATE);
		Bundle msg = new Bundle();
		msg.putInt(SN_MainHandler.EXTRA_MC_STATUS, mc_state);
		mIntent.putExtras(msg);
		mContext.sendBroadcast(mIntent);
	}

	/**
	 * Maps the six states to 0 through 5 for the EXTRA_CONNECT_STATUS broadcast; for example,
	 * STATE_CONNECTED is sent as 4.
	 */
	private int stateToCode(DeviceState state) {

		int ret = 0;
		switch (state) {
		case STATE_NON:
			ret = 0;
			break;
		case STATE_SEARCHING:
			ret = 1;
			break;
		case STATE_PAIRING:
			ret = 2;
			break;
		case STATE_CONNECTING:
			ret = 3;
			break;
		case STATE_CONNECTED:
			ret = 4;
			break;
		case STATE_DISCONNECTING:
			ret = 5;
			break;

		}
		return ret;
	}

	/**
	 * 传入配置类的context
	 * 
	 * @param context
	 */
	public void initSDK(Context context) {

		// Must run before mContext is replaced, because the receiver has to be unregistered from
		// the same context it was registered with.
		unregisterConnectivityReceiver();
		this.mContext = context;
		SN_MainHandler.dataCallBack = null;
		// The protocol must be set before resolveAdapter, which reads it to decide whether BLE is
		// used. This overload fixes it to WL_WEIXIN.
		AppKeys.protocolVersion = ProtocolVersion.WL_WEIXIN;

		// resolveAdapter reads mContext, so the context assignment above has to come first.
		bluetoothAdapter = resolveAdapter();
		IMEI = readDeviceId();

		SessionStore.init(context);

		ComponentName cn = new ComponentName(context, com.dortano.bluetoothle.SN_BluetoothLeService.class);
		try {
			// Both keys come from the meta-data of SN_BluetoothLeService's manifest entry. If the
			// service is not declared, NameNotFoundException becomes InitializationFailure and the
			// receiver and Bluetooth setup below are skipped.
			ServiceInfo info = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
			AppKeys.accessKey = info.metaData.get("AccessKey") + "";
			AppKeys.secretKey = info.metaData.get("SecretKey") + "";
			if (AppKeys.accessKey == null || AppKeys.secretKey == null) {
				throw new InitializationFailure();
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new InitializationFailure();
		}
		// 注册网络状态监听
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new NetworkReceiver(this);
		this.mContext.registerReceiver(connectivityReceiver, intentFilter);

		// Runs last, because initBluetooth picks the transport to create from the bleState value
		// settled above.
		this.initBluetooth(bluetoothAdapter);

	}

	/**
	 * 传入配置类的context，并指定协议版本
	 * 
	 * @param context
	 * @param version
	 */
	public void initSDK(Context context, ProtocolVersion version) {
		unregisterConnectivityReceiver();
		this.mContext = context;
		SN_MainHandler.dataCallBack = null;
		// Same sequence as the one-argument overload, except that the caller chooses the protocol,
		// which then steers resolveAdapter's BLE decision.
		AppKeys.protocolVersion = version;

		bluetoothAdapter = resolveAdapter();
		IMEI = readDeviceId();

		SessionStore.init(context);

		ComponentName cn = new ComponentName(context, com.dortano.bluetoothle.SN_BluetoothLeService.class);
		try {
			ServiceInfo info = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
			AppKeys.accessKey = info.metaData.get("AccessKey") + "";
			AppKeys.secretKey = info.metaData.get("SecretKey") + "";
			if (AppKeys.accessKey == null || AppKeys.secretKey == null) {
				throw new InitializationFailure();
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new InitializationFailure();
		}
		// 注册网络状态监听
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new NetworkReceiver(this);
		this.mContext.registerReceiver(connectivityReceiver, intentFilter);

		this.initBluetooth(bluetoothAdapter);

	}

	/**
	 * isBLE为false时强制使用经典蓝牙
	 * 
	 * @param context
	 * @param version
	 * @param isBLE
	 */
	public void initSDK(Context context, ProtocolVersion version, Boolean isBLE) {

		unregisterConnectivityReceiver();
		this.mContext = context;
		SN_MainHandler.dataCallBack = null;
		AppKeys.protocolVersion = version;

		bluetoothAdapter = resolveAdapter();
		// This override runs after resolveAdapter, so false forces classic Bluetooth even on a
		// BLE-capable phone. Passing a null Boolean throws NullPointerException when it is unboxed
		// here.
		if (!isBLE) {
			SN_MainHandler.bleState = false;
		}
		IMEI = readDeviceId();

		SessionStore.init(context);

		ComponentName cn = new ComponentName(context, com.dortano.bluetoothle.SN_BluetoothLeService.class);
		try {
			ServiceInfo info = context.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
			AppKeys.accessKey = info.metaData.get("AccessKey") + "";
			AppKeys.secretKey = info.metaData.get("SecretKey") + "";
			if (AppKeys.accessKey == null || AppKeys.secretKey == null) {
				throw new InitializationFailure();
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new InitializationFailure();
		}
		// 注册网络状态监听
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		connectivityReceiver = new NetworkReceiver(this);
		this.mContext.registerReceiver(connectivityReceiver, intentFilter);

		this.initBluetooth(bluetoothAdapter);

	}

	/**
	 * 检测蓝牙是否打开
	 */
	public boolean isBlueToothEnable() {

		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	public void searchBlueToothDevice(SC_BlueToothSearchCallBack<BlueToothInfo> searchCallBack) {
		this.searchCallBack = searchCallBack;
		// Resets the default to 3 counts, so a timeout set by the two-argument overload does not
		// carry over to this call.
		searchTimeout = 3;
		this.requestSearch();
	}

	public void searchBlueToothDevice(SC_BlueToothSearchCallBack<BlueToothInfo> searchCallBack, int time) {
		this.searchCallBack = searchCallBack;
		searchTimeout = time;
		this.requestSearch();
	}

	public void stopSearch() {
		this.stopSearching();
	}

	public void searchAndConnectDeviceWithMacAddress(String mac) {
	}

	public void unRegisterReceiveBloodSugarData() {
		SN_MainHandler.dataCallBack = null;
	}

	/**
	 * In connect modes 1 and 2 the protocol, and with it the transport, is derived from the
	 * device's MAC address unless the protocol is WL_1. The device is recorded in d.DeviceState,
	 * and the connect itself happens later when handleMessage processes code 4107.
	 */
	public void connectBlueTooth(BluetoothDevice device, SC_BlueToothCallBack connectCallBack) {
		this.connectCallBack = connectCallBack;
		reconnecting = false;
		// 根据蓝牙mac地址设置协议，不同协议支持不同型号产品。
		if (AppKeys.connectMode == 1 || AppKeys.connectMode == 2) {
			if (!AppKeys.protocolVersion.equals(ProtocolVersion.WL_1)) {
				AppKeys.protocolVersion = ProtocolVersion.parseMacAddress(device.getAddress());
			}
			ProtocolManager.setVersion(AppKeys.protocolVersion);
		}
		// isBleSate判断是否为ble设备
		if (AppKeys.protocolVersion != ProtocolVersion.WL_1) {
			boolean isBleSate = ProtocolVersion.paserDeviceType(AppKeys.protocolVersion, device.getAddress());
			if (!isBleSate) {

				SN_MainHandler.bleState = false;

			} else {

				SN_MainHandler.bleState = true;
			}
			// The BLE flag stored with the device is the one just derived, and bleState is set to
			// the same value so that later disconnects use the matching transport.
			com.dortano.d.DeviceState.updateState(device, -10, isBleSate);
		} else {
			com.dortano.d.DeviceState.updateState(device, -10, bleState);
		}

		// MSG_CONNECTION_CONNECT_DEVICE
		ErrorReporter.sendEmpty(4107);
	}

	public void connectBlueTooth(BluetoothDevice device, boolean isble, SC_BlueToothCallBack connectCallBack) {
		this.connectCallBack = connectCallBack;
		reconnecting = false;
		// The caller's isble flag is honoured only when BLE is already selected; otherwise the
		// device is recorded as classic.
		if (isBleState()) {
			com.dortano.d.DeviceState.updateState(device, -10, isble);
		} else {
			com.dortano.d.DeviceState.updateState(device, -10, false);
		}

		// MSG_CONNECTION_CONNECT_DEVICE
		ErrorReporter.sendEmpty(4107);

	}

	public void readCurrentTestData(SC_CurrentDataCallBack<BloodSugarData> currentDataCallBack) {
		this.currentDataCallBack = currentDataCallBack;

		// The callback is one-shot: the 8198 case delivers the next current result to it, then
		// clears it.
		MeterCommand.requestCurrentResult();
	}

	public void registerReceiveBloodSugarData(SC_CurrentDataCallBack<BloodSugarData> dataCallBack) {
		SN_MainHandler.dataCallBack = dataCallBack;
	}

	public void readHistoryDatas(SC_DataCallBack<ArrayList<BloodSugarData>> historyCallBack) {
		SN_MainHandler.historyCallBack = historyCallBack;

		MeterCommand.requestHistoryResult();

	}

	public void clearHistory(SC_CmdCallBack cmdCallBack) {
		this.cmdCallBack = cmdCallBack;

		MeterCommand.clearHistoryData();
	}

	/**
	 * Timers are restarted on every init, stopping any left from an earlier init, and
	 * releaseConnection also stops them. Failures here
	 * are only logged, so initSDK still returns normally.
	 */
	private void initBluetooth(BluetoothAdapter bluetoothAdapter) {
		try {

			SN_MainHandler.bluetoothAdapter = bluetoothAdapter;
			ErrorReporter.setHandler(this);

			// Stopping before starting means a repeated initSDK leaves one thread per timer, not a
			// second set of ticking threads.
			stopTimer1s();
			stopTimer200ms();
			stopUploadTimer();
			startTimer1s();
			startTimer200ms();
			startUploadTimer();

			// Connect modes 1 and 2 create both transports, because connectBlueTooth may switch
			// bleState per device. Other modes create only the transport that matches bleState.
			if (AppKeys.connectMode == 1 || AppKeys.connectMode == 2) {
				if (bleConnection == null) {
					bleConnection = SN_BluetoothLeConnection.getBlueToothBleConnection(mContext);
					bleConnection.initBleApplicationService();
				} else {
					LogUtil.log("SN_MainHandler", "BLEConnection has exsit!");
				}

				if (classicConnection == null) {
					classicConnection = new ClassicConnection(mContext, SN_MainHandler.bluetoothAdapter);
				}

			} else {
				if (bleState) {
					if (bleConnection == null) {
						bleConnection = SN_BluetoothLeConnection.getBlueToothBleConnection(mContext);
						bleConnection.initBleApplicationService();
					} else {
						LogUtil.log("SN_MainHandler", "BLEConnection has exsit!");
					}
				} else {

					if (classicConnection == null) {
						classicConnection = new ClassicConnection(mContext, SN_MainHandler.bluetoothAdapter);
					}
				}

			}

		} catch (Exception e) {

			LogUtil.log("SN_MainHandler", "open.Excption: " + e);
		}
	}

	@SuppressLint("NewApi")
	private BluetoothAdapter resolveAdapter() {
		// BLE is chosen only on API 18 or later, for the BLE-capable protocols or connect mode 1,
		// and only if the phone reports the BLE feature. Every other combination falls back to
		// classic.
		if (Build.VERSION.SDK_INT >= 18) {
			if (AppKeys.protocolVersion.equals(ProtocolVersion.TRIVIDIA_BLE)
					|| AppKeys.protocolVersion.equals(ProtocolVersion.WL_1)
					|| AppKeys.protocolVersion.equals(ProtocolVersion.WL_WEIXIN_BLE) || AppKeys.connectMode == 1) {
				if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
					SN_MainHandler.bleState = true;
				} else {
					SN_MainHandler.bleState = false;
				}
			} else {
				SN_MainHandler.bleState = false;
			}
			final BluetoothManager bluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = bluetoothManager.getAdapter();
		} else {
			SN_MainHandler.bleState = false;
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
		return bluetoothAdapter;
	}

	/** getDeviceId requires the READ_PHONE_STATE permission: without it the id is empty. */
	private String readDeviceId() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm.getDeviceId();
		} catch (SecurityException e) {
			return "";
		}
	}

	private void unregisterConnectivityReceiver() {
		// An IllegalArgumentException from a receiver that is no longer registered is logged, and
		// the field is still cleared so the next initSDK registers a fresh receiver.
		if (connectivityReceiver != null) {
			try {
				this.mContext.unregisterReceiver(connectivityReceiver);
			} catch (IllegalArgumentException e) {
				LogUtil.log("SN_MainHandler", "unregisterReceiver: " + e);
			}
			connectivityReceiver = null;
		}
	}

	public void close() {
		try {
			// The search is stopped first so its scanner or discovery receiver is shut down before
			// the transports are released.
			if (isSearching()) {
				this.stopSearching();
			}
			this.releaseConnection();
			// Cleared after releaseConnection, which still needs the old value to pick which
			// transport to disconnect.
			bleState = false;
			unregisterConnectivityReceiver();
		} catch (Exception e) {

			System.out.println("Handler close :" + e);
		}

	}

	public boolean isConnected() {
		if (connectionState == DeviceState.STATE_CONNECTED) {
			return true;
		}
		return false;
	}

	public boolean isSearching() {

		return connectionState == DeviceState.STATE_SEARCHING;
	}

	public boolean isConnecting() {

		if (connectionState == DeviceState.STATE_CONNECTING || connectionState == DeviceState.STATE_PAIRING) {
			return true;
		}
		return false;
	}

	public boolean isDisconnecting() {
		if (connectionState == DeviceState.STATE_DISCONNECTING) {
			return true;
		}
		return false;
	}

	public boolean isIdleState() {

		return connectionState == DeviceState.STATE_NON;
	}

	public static boolean isBleState() {
		return bleState;
	}

	public static void setBleSupported(boolean state) {
		SN_MainHandler.bleState = state;
	}

	/**
	 * Resets the 1 s count so searchTimeout is measured from this request, and arms autoConnect
	 * for that timeout. timer1s exists only after initSDK, so searching before init throws
	 * NullPointerException.
	 */
	private void requestSearch() {
		reconnecting = false;
		autoConnect = true;
		timer1s.setCount(0);
		// MSG_CONNECTION_START_SEARCH
		ErrorReporter.sendEmpty(4096);
	}

	/**
	 * Unlike stopSearch, which stops at once on the caller's thread, this posts code 4098, so the
	 * stop runs later in handleMessage and also shows a toast.
	 */
	public void cancelSearch() {

		// MSG_CONNECTION_CANCEL_SEARCH
		ErrorReporter.sendEmpty(4098);

	}

	public void disconnectDevice() {

		// MSG_CONNECTION_DISCONNECT_DEVICE
		ErrorReporter.sendEmpty(4103);
	}

	public void setMCTime(Date date, SC_TimeSetCmdCallBack callback) {

		// Returns without storing the callback under TRIVIDIA_BLE, so the caller gets no time-set
		// feedback for that protocol.
		if (AppKeys.protocolVersion.equals(ProtocolVersion.TRIVIDIA_BLE)) {
			return;
		}
		this.timeSetCallBack = callback;

		MeterCommand.sendSetTime(date);

	}

	public void modifyCode(byte code, SC_ModifyCodeSetCmdCallBack callback) {
		// Under TRIVIDIA_BLE or WL_WEIXIN_BLE the command is skipped and the callback is never
		// stored, so no feedback follows.
		if (AppKeys.protocolVersion.equals(ProtocolVersion.TRIVIDIA_BLE)
				|| AppKeys.protocolVersion.equals(ProtocolVersion.WL_WEIXIN_BLE)) {
			return;
		}
		this.modifyCodeCallBack = callback;
		MeterCommand.modifyCorrectionCode(code);
	}

	private void notifyConnectFeedBack(int code) {
		if (connectCallBack != null) {
			connectCallBack.onConnectFeedBack(code);
		}

		// Code 16 is sent when communication starts (case 4105). The callback is dropped after
		// receiving it, so later events, such as a reconnect, do not report to it again. Code 17,
		// the connect error, keeps it.
		if (code == 16) {

			connectCallBack = null;
		}
	}

	public void requestFirstRecord() {
		RecordRequest.requestFirstRecord();
	}

	public void requestLastRecord() {
		RecordRequest.requestLastRecord();
	}

	public void requestAllRecord() {
		RecordRequest.requestAllRecords();
	}

	// 内部实现

	/**
	 * 释放所有连接并释放资源
	 */
	private void releaseConnection() {
		stopTimer200ms();
		stopTimer1s();
		stopUploadTimer();
		// Disconnect is called only on a live link, and only on the transport matching bleState.
		// Both transports are then closed.
		if (this.isConnected()) {

			if (!bleState) {
				if (classicConnection != null) {
					classicConnection.shutdown();
				}
			} else {
				if (bleConnection != null) {
					bleConnection.disconnect();
				}

			}

		}

		if (classicConnection != null) {
			classicConnection.unregisterReceiver();
			classicConnection = null;
		}
		if (bleConnection != null) {
			bleConnection.close();
			bleConnection = null;
		}

		// Set directly, with no broadcast, because the context may be about to go away.
		SN_MainHandler.connectionState = DeviceState.STATE_NON;
	}

	private void doSearch() {

		// Clears any earlier scanner or discovery first. A search already in progress also
		// broadcasts STATE_NON just before STATE_SEARCHING.
		stopSearching();
		this.sendConnectionState(DeviceState.STATE_SEARCHING);

		if (bleState) {
			if (null == bleScanner) {
				bleScanner = new BleScanner(this, bluetoothAdapter);
			}

			bleScanner.setScanEnabled(true);
		} else {

			if (classicDiscovery == null)
				classicDiscovery = new ClassicDiscovery(mContext);
			classicDiscovery.start();
			// Discovery results go to the receiver inside ClassicDiscovery, which is started
			// before the adapter begins discovering so early results are not missed.
			bluetoothAdapter.startDiscovery();

		}

	}

	private void stopSearching() {

		if (classicDiscovery != null) {
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			classicDiscovery.stop();
			classicDiscovery = null;
		}

		// The scanner is released only while bleState is true. Classic discovery, by contrast, is
		// cleaned up whatever the transport.
		if (bleState && bleScanner != null) {
			bleScanner.setScanEnabled(false);
			bleScanner = null;
		}

		// STATE_NON is broadcast only when a search was actually running, so stopping while idle
		// or connected leaves the reported state alone.
		if (this.isSearching()) {
			this.sendConnectionState(DeviceState.STATE_NON);
		}
	}

	private void startTimer200ms() {
		// MSG_TIMER_TICK_200MS
		timer200ms = new TickTimer(32768);
		// The TickTimer's code, 32768, matches the 200 ms case in handleMessage. The other two
		// timers use 32769 and 32770 in the same way.
		timer200msThread = new Thread(timer200ms);
		timer200msThread.start();
	}

	private void stopTimer200ms() {
		// stop, then interrupt, then nulling the fields. The null checks at the top of each tick
		// case then ignore any tick that was already queued.
		if (timer200msThread != null) {
			if (timer200ms != null) {
				timer200ms.stop();
			}
			timer200msThread.interrupt();
			timer200msThread = null;
			timer200ms = null;
		}
	}

	private void startTimer1s() {
		// MSG_TIMER_TICK_1S
		timer1s = new TickTimer(32769);
		timer1sThread = new Thread(timer1s);
		timer1sThread.start();
	}

	private void stopTimer1s() {
		if (timer1sThread != null) {
			if (timer1s != null) {
				timer1s.stop();
			}
			timer1sThread.interrupt();
			timer1sThread = null;
			timer1s = null;
		}
	}

	private void startUploadTimer() {
		// 上传计时器
		uploadTimer = new TickTimer(32770);
		uploadThread = new Thread(uploadTimer);
		uploadThread.start();
	}

	private void stopUploadTimer() {
		if (uploadThread != null) {
			if (uploadTimer != null) {
				uploadTimer.stop();
			}
			uploadThread.interrupt();
			uploadThread = null;
			uploadTimer = null;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		Bundle b = null;

		switch (msg.what) {
		case 32768:
			// MSG_TIMER_TICK_200MS
			if (timer200ms == null) {
				break;
			}
			int delay = timer200ms.getCount();
			// This branch does nothing until autoSend is enabled by code 8196; after that it only
			// resets the count each time it passes 1000.
			if (autoSend) {
				LogUtil.log("SN_MainHandler", "MSG_TIMER_TICK_200MS.autoSend");
				if (delay < 1000) {
					break;
				}
				timer200ms.setCount(0);
			}

			break;
		case 32769:
			// MSG_TIMER_TICK_1S
			if (timer1s == null) {
				break;
			}
			delay = timer1s.getCount();
			// Search timeout: with searchTimeout 3, a tick that reads count 4 stops the search and
			// disarms autoConnect, so it fires once per requestSearch.
			if (this.isSearching() && autoConnect && delay > searchTimeout) {
				LogUtil.log("SN_MainHandler", "MSG_TIMER_TICK_1S.AutoConnect");

				autoConnect = false;
				this.stopSearching();
				timer1s.setCount(0);
			}

			// Reconnect retry: it fires when the count is a multiple of 5 below 3600, such as 5 or
			// 10, then clears reconnecting. A failed retry sets it again through the connect error
			// case.
			if (reconnecting && connectedDeviceAddress != null && delay % 5 == 0 && delay < 3600) {
				LogUtil.log("SN_MainHandler", "MSG_TIMER_TICK_1S.Reconnect");

				// MSG_CONNECTION_CONNECT_DEVICE
				ErrorReporter.sendEmpty(4107);

				reconnecting = false;
				timer1s.setCount(0);

			}

			// BLE connect timeout: a count above 15 with the connect still pending raises the
			// connect error (4101), which tears the link down and may schedule a reconnect.
			if (connectPending && this.isConnecting() && delay > 15) {
				LogUtil.log("SN_MainHandler", "MSG_TIMER_TICK_1S.Connecting");

				// MSG_CONNECTION_CONNECT_ERROR
				ErrorReporter.sendEmpty(4101);

				connectPending = false;
				timer1s.setCount(0);

			}
			break;
		case 32770:
			// 上传计时
			if (uploadTimer == null) {
				break;
			}

			delay = uploadTimer.getCount();
			// Uploads are considered only with stored auth info and no upload running. A count
			// above 9 resets the count and posts 8209, which starts the task.
			if (SessionStore.getAuthInfo() != null) {
				if (!SN_MainHandler.isUploadBusy) {
					if (delay > 9) {
						uploadTimer.setCount(0);
						ErrorReporter.sendEmpty(8209);
					}
				}
			}
			break;

		case 4096:

			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_START_SEARCH");
			try {

				connectedDeviceAddress = null;
				reconnecting = false;
				// The address is cleared so that a fresh search does not lead to an automatic
				// reconnect to the previous device.
				this.doSearch();
			} catch (Exception e) {

				System.out.println("Hud_MainMsg MSG_CONNECTION_START_SEARCH:" + e);
			}
			break;
		case 4097:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_SEARCH_STARTED");

			MessageToast.cancel();
			MessageToast.show(mContext, "开始搜索设备");

			break;
		case 4098:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_CANCEL_SEARCH");
			this.stopSearching();

			MessageToast.cancel();
			MessageToast.show(mContext, "取消搜索");
			break;
		case 4106:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_PAIR_FAILED");
			// Failed pairing tears down only the transport bleState selects; the broadcast state
			// is left as it is.
			if (!bleState) {
				if (classicConnection != null) {
					classicConnection.shutdown();
				}
			} else {
				if (bleConnection != null) {
					bleConnection.disconnect();
				}

			}

			break;
		case 4100:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_SEARCH_FINISH");
			if (this.isSearching()) {

				this.stopSearching();
				if (com.dortano.d.DeviceState.getDevice() != null) {
				}
			}
			break;

		case 4099:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_SHOW_NEW_DEVICE");
			b = msg.getData();
			if (b != null) {

				BlueToothInfo bti = new BlueToothInfo();
				// The BlueToothInfo created on the line above is replaced at once by the value
				// read from the bundle, which can be null.
				bti = (BlueToothInfo) b.getSerializable("msgarg");
				if (bti != null) {
					if (searchCallBack != null) {

						searchCallBack.onBlueToothSeaching(bti);

					}
				}

			}
			break;
		case 4101:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_CONNECT_ERROR");
			// Feedback 17 goes to the caller only while a connect or pairing was in progress, not
			// after the link was already up.
			if (this.isConnecting()) {

				notifyConnectFeedBack(17);

			}

			if (!bleState) {
				classicConnection.shutdown();
			} else {
				bleConnection.disconnect();
			}

			this.sendConnectionState(DeviceState.STATE_NON);

			// A known address means a link had been established before, so the 1 s tick will
			// retry. Otherwise the user is told to search again.
			if (connectedDeviceAddress != null) {
				reconnecting = true;
				timer1s.setCount(0);

			} else {

				MessageToast.cancel();
				MessageToast.show(mContext, "连接异常，重新搜索！");
			}
			break;

		case 4107:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_CONNECT_DEVICE");

			// Any search is stopped before connecting. A running search also broadcasts STATE_NON
			// before PAIRING or CONNECTING is sent.
			this.stopSearching();
			if (com.dortano.d.DeviceState.getDevice() != null) {

				if (!com.dortano.d.DeviceState.isConnected()) {

					// When d.DeviceState reports false the classic path runs: an unbonded device
					// is paired first, a bonded one is connected. No classic connection means
					// nothing happens.
					if (classicConnection == null) {
						break;
					}
					if (com.dortano.d.DeviceState.getDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
						this.sendConnectionState(DeviceState.STATE_PAIRING);
						classicConnection.pairDevice(com.dortano.d.DeviceState.getDevice());
					} else {

						if (connectCallBack != null) {
							sendConnectionState(DeviceState.STATE_CONNECTING);
						}
						if (classicConnection.connect(com.dortano.d.DeviceState.getDevice())) {
						}
					}
				} else {

					// The other branch connects over BLE. STATE_CONNECTING is broadcast only for a
					// caller-started connect or a reconnect, and connectPending with a reset count
					// arms the 15-count timeout.
					if (connectCallBack != null || connectedDeviceAddress != null) {
						sendConnectionState(DeviceState.STATE_CONNECTING);
					}

					connectPending = true;
					timer1s.setCount(0);
					if (bleConnection.connect(com.dortano.d.DeviceState.getDevice().getAddress())) {
					}
				}

			} else {

				MessageToast.cancel();
				MessageToast.show(mContext, "未找到目标SN MAC地址，请重试!");
			}

			break;
		case 4108:
			// 停止连接超时计时
			connectPending = false;
			if (timer1s != null) {
				timer1s.setCount(0);
			}
			break;
		case 4102:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_CONNECTED");
			// Starts the classic connection's worker threads. Only the later 4105 case marks the
			// link as connected.
			classicConnection.startWorkers();

			break;
		case 4105:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_START_COM");
			this.sendConnectionState(DeviceState.STATE_CONNECTED);

			// Remembered for reconnects after an unexpected link loss.
			connectedDeviceAddress = com.dortano.d.DeviceState.getDevice().getAddress();

			MessageToast.cancel();
			MessageToast.show(
					mContext,
					"已连接 ： "
							+ com.dortano.d.DeviceState.getDevice().getName());
			connectPending = false;
			reconnecting = false;
			// Called after the CONNECTED broadcast, so the callback can already see isConnected as
			// true.
			notifyConnectFeedBack(16);

			this.timer200ms.setCount(0);
			this.timer1s.setCount(0);
			this.uploadTimer.setCount(0);

			break;
		case 4103:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_DISCONNECT_DEVICE");
			// Used both for user disconnects and for alert 16 (code 8205). Clearing the address
			// below means the following disconnected event does not start a reconnect.
			this.sendConnectionState(DeviceState.STATE_DISCONNECTING);

			MessageToast.cancel();
			MessageToast.show(mContext, "断开连接......");

			if (!bleState) {
				classicConnection.shutdown();
			} else {
				bleConnection.disconnect();
			}

			connectedDeviceAddress = null;
			reconnecting = false;
			break;
		case 4104:
			LogUtil.log("SN_MainHandler", "MSG_CONNECTION_DEVICE_DISCONNECTED");
			// The lost-link toast is skipped when the state is already STATE_NON, for example
			// after a connect error.
			if (connectionState != DeviceState.STATE_NON) {

				MessageToast.cancel();
				MessageToast.show(mContext, "SN"
						+ "已断开连接！");
			}

			// A known address means the link dropped without a request. The state is set to
			// DISCONNECTING without a broadcast, the transport is shut down and a retry is
			// scheduled.
			if (connectedDeviceAddress != null) {
				LogUtil.log("SN_MainHandler", "MSG_CONNECTION_DEVICE_DISCONNECTED connected_device_address != null");
				connectionState = DeviceState.STATE_DISCONNECTING;
				if (!bleState) {
					classicConnection.shutdown();
				} else {
					bleConnection.disconnect();
				}
				reconnecting = true;

				timer1s.setCount(0);
			}

			// The BLE connection keeps its service binding for the reconnect; close releases it
			// only with the SDK (releaseConnection).
			if (this.isDisconnecting()) {

				if (!bleState) {
					classicConnection.unregisterReceiver();
				}

			}

			// Ends every disconnect path by broadcasting STATE_NON, which makes isIdleState true.
			this.sendConnectionState(DeviceState.STATE_NON);
			break;
		case 8192:
			b = msg.getData();
			byte[] buf = b.getByteArray("msgbuf");
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_SEND_COMMAND:" + buf);
			break;
		case 8194:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_REQUEST_HUD_VERSION");
			break;
		case 8202:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_CLEAR_HISTORY_DATAS_COMMAND");
			b = msg.getData();
			// The status defaults to 0 when the bundle has no value. The callback stays
			// registered, so later clear results also reach it.
			int temp_hisdata_status = b.getInt("msgarg", 0);

			if (cmdCallBack != null) {

				cmdCallBack.onCmdFeedback(temp_hisdata_status);
			}
			break;
		case 8203:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_MODIFY_CODE_COMMAND");
			b = msg.getData();
			byte modify_code_status = b.getByte("msgarg", (byte) 0x00);
			if (modifyCodeCallBack != null) {
				modifyCodeCallBack.onModifyCodeCmdFeedback(modify_code_status);

				// Cleared after one delivery, so each modifyCode call gets exactly one answer.
				modifyCodeCallBack = null;
			}

			break;
		case 8204:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_SHUTDOWN_MC_COMMAND");
			b = msg.getData();
			int shutdown_mc_state = b.getInt("msgarg", 0);
			// 0 maps to MC state 255 and listener status 5, 1 to 254 and status 4. Other values
			// send nothing.
			if (shutdown_mc_state == 0) {

				this.sendMcState(255);

				if (dataCallBack != null) {

					dataCallBack.onStatusChange(5);
				}

			} else if (shutdown_mc_state == 1) {

				this.sendMcState(254);

				if (dataCallBack != null) {

					dataCallBack.onStatusChange(4);
				}
			}

			break;
		case 8200:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_TIMER_SET_COMMAND");
			b = msg.getData();
			byte[] useless = b.getByteArray("msgbuf");

			// The bytes are read unsigned and passed to Date's deprecated constructor. Its year
			// argument counts from 1900, so adding 100 makes the first byte a year counted from
			// 2000.
			int year = (useless[0] & 0xff) + 100;
			int month = (useless[1] & 0xff);
			int day = (useless[2] & 0xff);
			int hour = (useless[3] & 0xff);
			int min = (useless[4] & 0xff);

			Date date = new Date(year, month, day, hour, min);
			if (useless != null) {
				if (timeSetCallBack != null) {

					timeSetCallBack.onTimeSetCmdFeedback(date);
					timeSetCallBack = null;
				}

			}

			break;
		case 8197:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_ISCONNECT_COMMAND");
			b = msg.getData();
			int isconnect_status_code = b.getInt("msgarg");

			if (isconnect_status_code == 1) {

			}

			break;
		case 8201:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_READID_COMMAND");
			break;
		case 8199:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_HISTROY_RESULT_REQUST_COMMAND");
			break;
		case 8198:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_CURRENT_RESULT_REQUST_COMMAND");
			Bundle bundle = msg.getData();
			BloodSugarData reading = (BloodSugarData) bundle.getSerializable("msgarg");

			LogUtil.log("SN_MainHandler", reading.getCreatTime().toLocaleString() + ":" + reading.getBloodSugarValue() + "温度："
					+ reading.getTemperature());
			// A pending one-shot reader from readCurrentTestData wins and is cleared after reading
			// plus status 3. Without one, the registered listener gets the same pair and stays
			// registered.
			if (this.currentDataCallBack != null) {

				this.currentDataCallBack.onReceiveSucess(reading);

				this.currentDataCallBack.onStatusChange(3);
				this.currentDataCallBack = null;
			} else {

				if (SN_MainHandler.dataCallBack != null) {

					SN_MainHandler.dataCallBack.onReceiveSucess(reading);

					SN_MainHandler.dataCallBack.onStatusChange(3);
				}

			}
			break;

		case 8209:
			// 启动上传任务
			SN_MainHandler.isUploadBusy = true;

			// isUploadBusy is set before the thread starts, so the upload tick queues no second
			// task while this one runs.
			new Thread(new UploadTask(this)).start();
			break;
		case 8196:
			LogUtil.log("SN_MainHandler", "MSG_COMMUNICATION_AUTO_SEND_COMMAND");
			// Toggles auto-send. Turning it on needs the 200 ms timer and resets its count, so the
			// 1000-count period starts now.
			if (autoSend) {
				autoSend = false;

			} else {
				if (timer200ms != null) {
					timer200ms.setCount(0);
					autoSend = true;
				}

			}
			break;
		case 8206:
			// 同步数据
			Bundle args = msg.getData();
			BloodSugarData syncData = (BloodSugarData) args.getSerializable("msgarg");
			// The sync acknowledgement with the record's number is sent only when a listener took
			// the data, so with no listener the record is not acknowledged.
			if (dataCallBack != null) {
				dataCallBack.onReceiveSyncData(syncData);

				MeterCommand.sendSyncCommand(syncData.getDataNum());
			}
			break;
		case 8207:
			// Codes 8207 and 8208 broadcast MC states 1 and 2 and pass the same numbers to the
			// listener as status.
			sendMcState(1);
			if (dataCallBack != null) {

				dataCallBack.onStatusChange(1);
			}

			break;
		case 8208:
			sendMcState(2);
			if (dataCallBack != null) {

				dataCallBack.onStatusChange(2);
			}
			break;
		case 8205:
			// 警告反馈，16 表示需要断开连接
			b = msg.getData();
			// Without an argument the code 255 is broadcast.
			int number = b.getInt("msgarg", 255);
			sendErrorState(number);

			if (number == 16) {

				ErrorReporter.sendEmpty(4103);
			}

			break;
		}

	}
}
