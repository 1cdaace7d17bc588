package com.dortano.utils;

import android.util.Log;

/**
 * Debug log of the SDK.
 */
public class LogUtil {

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
