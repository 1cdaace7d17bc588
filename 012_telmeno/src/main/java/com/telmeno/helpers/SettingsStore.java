/*
 * Wraps the default SharedPreferences of the context last set on the singleton, plus one AppConfig
 * check. Without a context, reads and writes silently do nothing: getters return 0 or null, and
 * setters store nothing. Writes use commit, so they are stored synchronously.
 */
package com.telmeno.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telmeno.models.AppConfig;

public class SettingsStore {
	private static final SettingsStore instance = new SettingsStore();
	private static final SettingsStore secondaryInstance = new SettingsStore();
	private Context context;

	public static final SettingsStore getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	public boolean isAnalyticsUploadEnabled()
	{
		boolean ret = false;
		// A negative ANALYTICS_UPLOAD_PERIOD turns analytics off; zero or any positive value turns
		// it on.
		long analyticsUploadPeriod = AppConfig.getInstance().getInt("ANALYTICS_UPLOAD_PERIOD");
		if(analyticsUploadPeriod>=0)
		{
			ret = true;
		}
		return ret;
	}
	
	public long getLong(String key) {
		// Without a context the result is 0, but with one a missing key gives -1, so callers see
		// different defaults in the two cases.
		long value = 0;
		if (context != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			value = prefs.getLong(key, -1);
		}
		return value;
	}

	public String getString(String key) {
		return getStringFromContext(key, context);
	}

	/**
	 * Uses the given context rather than the stored one, so it works before setContext is called.
	 */
	public String getStringFromContext(String key, Context context) {
		String value = null;
		if (context != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			value = prefs.getString(key, null);
		}
		return value;
	}

	public void putString(String key, String value) {
		if (context != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key, value);
			edit.commit();
		}
	}

	public void putLong(String key, long value) {
		if (context != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(key, value);
			edit.commit();
		}
	}

	/**
	 * Like putString, but with an explicit context, leaving the stored one untouched.
	 */
	public void putStringInContext(String key, String value, Context context) {
		if (context != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context.getApplicationContext());
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key, value);
			edit.commit();
		}
	}

}
