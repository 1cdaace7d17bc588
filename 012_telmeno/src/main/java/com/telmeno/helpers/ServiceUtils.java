/*
 * Helpers for starting an Android service once, and for checking whether a service or the app's
 * own process is running. Both checks scan ActivityManager's lists of running services or
 * processes. The process name to match is read from shared preferences under [logger]app_name.
 */
package com.telmeno.helpers;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class ServiceUtils 
{
	
	// true only for the key whose hash code is 97406
	public static boolean isKeyMatch(String key)
	{
		return key != null && key.hashCode() == 97406;
	}
	
	public static void startNaoService(Context context,  Class<?> serviceClass )
	{
		if(context != null)
		{
			Logger.warn("NaoUtils", "startNaoService");
			startServiceIfNotRunning(context, serviceClass);
		}else
		{
			Logger.warn("NaoUtils", "Problem to start Nao Service: context is null !!");	
		}
	}

	
	
	public static void startServiceIfNotRunning(Context context, Class<?> serviceClass) 
	{
		// A null context or class takes the same early return as an already running service and
		// logs the same message.
		if(context==null || serviceClass== null || isServiceRunning(context, serviceClass) )
		{
			Logger.warn("NaoUtils", "Ouups: Service is already staring ..." + (serviceClass != null ? serviceClass.getName() : null));
			return;
		}
		Logger.warn("NaoUtils", "Starting Service ... " + serviceClass.getName());
		context.startService(new Intent(context, serviceClass));
	}
	
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) 
	{
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service, so no list limit cuts off the search.
	    // Services are matched by class name only.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	 public static final boolean isAppAlive(Context context)
	 {
		 boolean isAlive = false;
		 ActivityManager activityManager = (ActivityManager)context.getSystemService (Context.ACTIVITY_SERVICE);
	      
	         List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
	         
	         SettingsStore ss = SettingsStore.getInstance();
	         // Setting the context here changes the shared SettingsStore instance for every later
	         // caller.
	         ss.setContext(context.getApplicationContext());
	         String appName = ss.getStringFromContext("[logger]app_name", context);
	         
	         for(int i = 0; i < procInfos.size(); i++)
	         {
	              // With no stored app name nothing matches, so the result is false.
	              if(appName != null && procInfos.get(i).processName.equalsIgnoreCase(appName)) 
	             {
	            	 // A matching process at service importance is not counted as alive; any other
	            	 // importance is.
	            	 if(procInfos.get(i).importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)
	            	 {
	            		 LogUtils.logDebug(appName+" is Alive");
	            		 isAlive=true;
	            	 }
	             }
	         }
	         
		 return isAlive;
	    }
}
