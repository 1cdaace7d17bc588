/*
 * Collects device identity once per process: the last four characters of the IMEI, the model name
 * with spaces turned to dashes, and an OS label. initInstance must run before getInstance, which
 * otherwise returns null. The constructor reads everything up front, so the getters only return
 * stored strings.
 */
package com.telmeno.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * This class gets the IMEI and Device Model.
 * 
 * 
 */
public class DeviceInfoHelper {

    /**
     * Members.
     */
    private String imei;
    private String imeiSuffix;
    private String deviceModel;
    private String osVersion;

	/**
	 * Shared instance; the first context passed to initInstance builds it, and contexts passed in
	 * later calls are ignored.
	 */
	static DeviceInfoHelper instance = null;

	public static DeviceInfoHelper initInstance(Context context) {
		Logger.debug("DeviceInfo", "DeviceInfo : initInstance");
		if (instance == null) {
			instance = new DeviceInfoHelper(context);
		}
		return instance;
	}

	public static DeviceInfoHelper getInstance() {
		return instance;
	}

    /**
     * Constructor.
     * 
     */
    private DeviceInfoHelper(Context context) {
    	// With no context the constructor returns early, so every getter returns null.
    	if(context == null){
    		Logger.debug(getClass().getName(), "DeviceInfo : Context null :(");
    		return;
    	}
    	
        if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            TelephonyManager telephonyInfo = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyInfo.getDeviceId();
            // Values shorter than four characters are replaced, so the four-character suffix taken
            // below never goes out of range; e.g. "356938035643809" yields "3809".
            if (imei == null || imei.length() < 4) {
                Logger.info(this.getClass().getName(), "IMEI could not be fetched; defaulting to 0000.");
                imei = "0000";
            }
        } else {
            Logger.debug(getClass().getName(), Manifest.permission.READ_PHONE_STATE + "  --> PERMISSION_DENIED");
            imei = "0000";
        }
        // keep only the last four digits
        imeiSuffix = imei.substring(imei.length() - 4, imei.length());
       
        // replace spaces in the model name
        if(Build.MODEL.contains(" ")){
        	// "Pixel 7" becomes "Pixel-7".
        	deviceModel = Build.MODEL.replace(' ', '-');
        }
        else{
        	deviceModel = Build.MODEL;
        }
     
        // No separator is added, so release "13" gives "Android13".
        osVersion = "Android" + Build.VERSION.RELEASE;
        Logger.debug(getClass().getName(),"Device model : \"" + deviceModel + "\"");
    }

    /**
     * @return the imeiSuffix
     */
    public String getImeiSuffix() {
        return imeiSuffix;
    }

    /**
     * @return the deviceModel
     */
    public String getDeviceModel() {
        return deviceModel;
    }
    
    /**
     * @return the osVersion, "Android" followed by the release name
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * API 23 and above use checkSelfPermission, older levels use checkCallingOrSelfPermission,
     * both on the application context.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
