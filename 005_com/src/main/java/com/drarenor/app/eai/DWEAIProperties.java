/*
 * Holds EAI host and server settings in one process-wide instance. setProperties must run before
 * any read, since getProperties throws DWRuntimeException while the static field is null. Besides
 * plain fields, it derives the REST paths: a base path, optionally joined with an identifier, plus
 * callback and syncProd paths built on that result. Retry times, retry interval and concurrency
 * are kept as strings and are not parsed here.
 */
package com.drarenor.app.eai;

import com.drarenor.app.container.exceptions.DWRuntimeException;

public class DWEAIProperties{

	/**
	 * Set through setProperties; a later call replaces the instance for every reader, and setting
	 * null makes getProperties throw again.
	 */
	private static DWEAIProperties properties;

	public static void setProperties(DWEAIProperties properties) {
		DWEAIProperties.properties = properties;
	}

	public static DWEAIProperties getProperties(){
		// No default instance is created here; a read before setup always fails.
		if(properties == null){
			throw new DWRuntimeException("DWEAIProperties properties is not ready, please contact DAP for this issue.");
		}
		return properties;
	}

    /**
     * Used as the base path until setRestfulServiceBasePath replaces it.
     */
    public static final String DEFAULT_BASE_PATH = "/eai";

	public static final String DEFAULT_HOST_VER = "1.0.0";

	/**
     * Restful Service 路徑
     */
    private String restfulServiceBasePath = DEFAULT_BASE_PATH;

	/**
	 * restful eai base path 後綴名稱 e.g. {deliverId}
	 */
	private String restfulServicePathIdentifier;
	private String hostId;
	private String hostUid;
	private String hostProd;
	/**
	 * Starts at DEFAULT_HOST_VER; setHostVer can overwrite it with any value, null included.
	 */
	private String hostVer = DEFAULT_HOST_VER;		//1.0.0
	/**
	 * The trailing comments show sample values only; these fields start as null.
	 */
	private String hostRetryTimes;				//3
	private String hostRetryInterval;				//100
	private String hostConcurrence;				//1
	private String hostIp;							//127.0.0.1
	private String serverUrl; 						//http://localhost:6565/eai
	private String serverRegisterServicePath;		//http://localhost:6565/eai/register


	/**
	 * Starts false until setStandardHostProduct changes it.
	 */
	private boolean isStandardHostProduct = false;	//是否為標準品

	/**
	 * 依據 EAI 主機 Redis key 在多久後過期
	 */
	private long redisKeyExpireTime;

	/**
	 * EAI 掛載 APP 認證相關屬性
	 */
	private DWEAIAttachAppAuthProperties attachAppAuthProperties = new DWEAIAttachAppAuthProperties();

	/**
	 * Stored as given, with no slash handling, so a base ending in "/" yields a double slash once
	 * an identifier is joined.
	 */
	public void setRestfulServiceBasePath(String restfulServiceBasePath) {
        this.restfulServiceBasePath = restfulServiceBasePath;
    }

	public void setRestfulServicePathIdentifier(String id) {
      this.restfulServicePathIdentifier = id;
    }

	/**
	 * 包含後綴名稱的base路徑
	 */
	public String getRestfulServicePath() {
	  // A null or empty identifier gives the base alone, such as "/eai"; base "/eai" with
	  // identifier "d1" gives "/eai/d1".
	  if (this.restfulServicePathIdentifier == null || this.restfulServicePathIdentifier.isEmpty()) {
		return this.restfulServiceBasePath;
	  } else {
		return String.join("/", this.restfulServiceBasePath, this.restfulServicePathIdentifier);
	  }
	}

	public String getRestfulServiceCallbackPath() {
      // With identifier "d1" this gives "/eai/d1/callback"; without one it gives "/eai/callback".
      return getRestfulServicePath() + "/callback";
    }

    public String getRestfulServiceSyncProdPath(){
        // Same pattern as the callback path: "/eai/d1/syncProd" or "/eai/syncProd".
        return getRestfulServicePath() + "/syncProd";
    }

	public void setHostVer(String hostVer) {
		this.hostVer = hostVer;
	}

	public String getHostVer() {
		return this.hostVer;
	}


	public String getHostRetryTimes() {
		return hostRetryTimes;
	}

	public void setHostRetryTimes(String hostRetryTimes) {
		this.hostRetryTimes = hostRetryTimes;
	}

	public String getHostRetryInterval() {
		return hostRetryInterval;
	}

	public void setHostRetryInterval(String hostRetryInterval) {
		this.hostRetryInterval = hostRetryInterval;
	}

	public String getHostConcurrence() {
		return hostConcurrence;
	}

	public void setHostConcurrence(String hostConcurrence) {
		this.hostConcurrence = hostConcurrence;
	}

	public String getHostId() {
		return hostId;
	}

	public void setHostId(String hostId) {
		this.hostId = hostId;
	}

	public String getHostUid() {
		return hostUid;
	}

	public void setHostUid(String hostUid) {
		this.hostUid = hostUid;
	}

	public String getHostProd() {
		return hostProd;
	}

	public void setHostProd(String hostProd) {
		this.hostProd = hostProd;
	}

	public String getHostIp() {
		return hostIp;
	}

	public void setHostIp(String hostIp) {
		this.hostIp = hostIp;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerRegisterServicePath() {
		return serverRegisterServicePath;
	}

	public void setServerRegisterServicePath(String serverRegisterServicePath) {
		this.serverRegisterServicePath = serverRegisterServicePath;
	}

	public boolean isStandardHostProduct() {
		return isStandardHostProduct;
	}

	public void setStandardHostProduct(boolean isStandardHostProduct) {
		this.isStandardHostProduct = isStandardHostProduct;
	}

	/**
	 * 取得 EAI 掛載 APP 認證相關屬性
	 * @return EAI 掛載 APP 認證相關屬性
	 */
	public DWEAIAttachAppAuthProperties getAttachAppAuthProperties() {
		// Returns the one instance created with this object, so changes a caller makes to it are
		// seen by every later caller.
		return this.attachAppAuthProperties;
	}

	/**
	 * 設定依據 EAI 主機 Redis key 在多久後過期
	 * @param redisKeyExpireTime 依據 EAI 主機 Redis key 在多久後過期
	 */
	public void setRedisKeyExpireTime(long redisKeyExpireTime) {
		this.redisKeyExpireTime = redisKeyExpireTime;
	}

	/**
	 * 取得依據 EAI 主機 Redis key 在多久後過期
	 * @return 依據 EAI 主機 Redis key 在多久後過期
	 */
	public long getRedisKeyExpireTime() {
		// Stays 0 until setRedisKeyExpireTime is called.
		return this.redisKeyExpireTime;
	}
}
