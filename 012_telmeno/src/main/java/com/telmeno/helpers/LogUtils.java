/*
 * Thin static wrappers over android.util.Log for error, warning and info messages under a
 * caller-given tag.
 */
package com.telmeno.helpers;

import android.util.Log;

public class LogUtils 
{
	
	public static void logError(String sender, String msg)
	{
		Log.e(sender, msg);
	}
	
	public static void logWarn(String sender, String msg)
	{
		Log.w(sender, msg);
	}
	public static void logInfo(String sender, String msg)
	{
		Log.i(sender, msg);
	}
	
	/**
	 * Debug messages go out at warning level under the fixed tag DBG.
	 */
	public static void logDebug(String msg) {
		Log.w("DBG", msg);
	}
}
