/*
 * Builds file paths under the app's .nao directory for pdbs, analytics and per-key configuration.
 * Every getter goes through getNaoDir, so the choice between external and internal storage is made
 * again on each call.
 */
package com.telmeno.helpers;

import android.content.Context;

import java.io.File;

public class StoragePaths 
{
	private String appKey;
	private Context context;
	
	public StoragePaths(String appKey, Context context)
	{
		this.appKey = appKey;
		this.context = context;
	}
	
	/**
	 * Ends with a separator so subdirectory names can be appended directly.
	 */
	public String getRootDir()
	{
		return getNaoDir()+File.separator;
	}
	
	public String getNaoDir()
	{
		// getExternalFilesDir may return null when external storage is unavailable; the internal
		// files directory ".nao" is used then.
		File naoDir = context.getExternalFilesDir(".nao");
		if (naoDir == null)
		{
			naoDir = new File(context.getFilesDir(), ".nao");
			naoDir.mkdirs();
		}
		return naoDir.getAbsolutePath();
	}
	
	public String getPdbsDir()
	{
		return getRootDir()+"pdbs"+File.separator;
	}
	
	
	public String getAnalyticsDir()
	{
		return getRootDir()+"naoanalytics"+File.separator;
	}
	
	
	
	public String getKeyDir()
	{
		if(ServiceUtils.isKeyMatch(appKey))
		{
			return getRootDir()+"internalKey"+File.separator;
		}
		else
		{
			int keyLength = 0;
			if(appKey != null)
			{
				keyLength = appKey.length();
			}
			
			// The directory name is the first half of the key, rounded down: a 10-character key
			// gives its first 5 characters, and a 9-character key its first 4.
			int keyCutIndex = keyLength/2;
			
			return getRootDir()+appKey.substring(0,keyCutIndex)+File.separator;
		}
	}
	
	public String getConfigPath()
	{
		return getAppJsonPath();
	}
	
	public String getAppJsonPath()
	{
		return getKeyDir()+"app.json";
	}
}
