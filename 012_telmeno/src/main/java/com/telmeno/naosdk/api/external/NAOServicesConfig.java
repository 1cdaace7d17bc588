/*
 * Static entry points that set and read the root URL and read the software version on the service
 * manager held by the NaoServiceHolder singleton, and record which wake-up notifier class to use.
 */
package com.telmeno.naosdk.api.external;

import android.content.Context;

import com.telmeno.helpers.SettingsStore;
import com.telmeno.naosdk.managers.NaoServiceHolder;

public final class NAOServicesConfig
{
	public static void setRootURL(String rootURL)
	{
		NaoServiceHolder.getInstance().serviceManager.setRootURL(rootURL);
	}
	public static String getRootURL()
	{
		return NaoServiceHolder.getInstance().serviceManager.getRootURL();
	}
	public static String getSoftwareVersion()
	{
		return NaoServiceHolder.getInstance().serviceManager.getSoftwareVersion();
	}
	
	/**
	 * Stores only the notifier's class name under the settings key, not the instance itself.
	 */
	public static void setWakeUpNotifier(Context context, NAOWakeUpNotifier wakeUpNotifier){
		SettingsStore.getInstance().putStringInContext("[logger]wake_up_notifier", wakeUpNotifier.getClass().getName(), context);
	}
	
	
}
