package com.telmeno.helpers;

import android.util.Log;

/**
 * Tagged logging over android.util.Log; the logError/logInfo/logWarn forms come from LogUtils.
 * Debug lines are written only while debug output is enabled (app.json "debug", see DebugListener).
 */
public class Logger extends LogUtils {

	private static volatile boolean debugEnabled = true;

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (debugEnabled)
			Log.d(tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		debug(tag, msg);
	}
}
