/*
 * Final result of an asynchronous chain, holding the callback task, the custom headers and the
 * chain's accumulated DWEAIChainTotalResult. getDWEAIFasyncTaskResult turns that total into a
 * standalone DWEAIFasyncTaskResult, so the chain total must be set before that method is called.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.CallbackTask;
import com.drarenor.app.eai.DigiSrvcode;

import java.util.HashMap;
import java.util.Map;

public class DWEAIFasyncChainEndResult extends DWEAIResult{
	private static final long serialVersionUID = 1L;
	
	/** CallbackTask */
	private CallbackTask callbackTask = null;

	/** digiDatakey */
	private String digiDatakey;
	
	/** custom header */
	private Map<String, String> customHeader = new HashMap<>();
	
	/** custom callback header */
	private Map<String, String> customCallbackHeader = new HashMap<>();
	
	/**
	 * Must be non-null when getDWEAIFasyncTaskResult runs, because every value that method copies
	 * is read from it.
	 */
	private DWEAIChainTotalResult chainTotalResult;
	
	public DWEAIFasyncChainEndResult(CallbackTask callbackTask, DWEAIChainTotalResult chainTotalResult) {
		// The envelope fields start blank; only the callback task and the chain total come from
		// the caller.
		this("", "", "", new HashMap<String, Object>(),callbackTask, chainTotalResult);
	}
	
	public DWEAIFasyncChainEndResult(String code, String sql_code, String description, Map<String, Object> parameter, CallbackTask callbackTask, DWEAIChainTotalResult chainTotalResult) {
		super(code, sql_code, description, parameter);
		this.callbackTask = callbackTask;
		this.chainTotalResult = chainTotalResult;
	}
	
	public DWEAIFasyncTaskResult getDWEAIFasyncTaskResult() {
		
		// 取 chainTotalResult 的 code、sql_code、description 和 parameter
		String code        = chainTotalResult.getCode();
		String sql_code    = chainTotalResult.getSqlCode();
		String description = chainTotalResult.getDescription();
		// The parameter map is passed on by reference, so the new task result and the chain total
		// share the same map.
		Map<String, Object> parameter = chainTotalResult.getParameter();
		
		// A chain total with no DigiSrvcode set, including one that has just been deserialized,
		// yields DigiSrvcode.success.
		DigiSrvcode digiSrvcode = chainTotalResult.getDigiSrvcodeOrDefault(DigiSrvcode.success);
		DWEAIFasyncTaskResult fasyncTaskResult = new DWEAIFasyncTaskResult(code, sql_code, description, parameter);
		fasyncTaskResult.setDigiSrvcode(digiSrvcode);
		// Both header maps are handed over as the same objects, so later changes made through this
		// result's getters also show up in the task result.
		fasyncTaskResult.setCustomHeader(customHeader);
		fasyncTaskResult.setCustomCallbackHeader(customCallbackHeader);
		return fasyncTaskResult;
	}
	
	public CallbackTask getCallbackTask() {
		return callbackTask;
	}

	public void setCallbackTask(CallbackTask callbackTask) {
		this.callbackTask = callbackTask;
	}

	public String getDigiDatakey() {
		return digiDatakey;
	}

	public void setDigiDatakey(String digiDatakey) {
		this.digiDatakey = digiDatakey;
	}

	public Map<String, String> getCustomHeader() {
		return customHeader;
	}

	public void setCustomHeader(Map<String, String> customHeader) {
		this.customHeader = customHeader;
	}

	public Map<String, String> getCustomCallbackHeader() {
		return customCallbackHeader;
	}

	public void setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
		this.customCallbackHeader = customCallbackHeader;
	}	
	
}
