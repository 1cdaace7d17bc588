/*
 * Result for an asynchronous step outside a chain, pairing the FasyncTask to run with an optional
 * CallbackTask alongside the usual envelope.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.CallbackTask;
import com.drarenor.app.eai.FasyncTask;

import java.util.HashMap;
import java.util.Map;

public class DWEAIFasyncResult extends DWEAIResult{
	private static final long serialVersionUID = 1L;
	
	/** FasyncTask */
	private FasyncTask  fasyncTask  = null;
	/** CallbackTask */
    private CallbackTask callbackTask = null;
    
	/**
	 * Every constructor routes through the six-argument one. Those without a CallbackTask pass
	 * null for it, and those without envelope values pass blank codes and an empty parameter map.
	 */
	public DWEAIFasyncResult(FasyncTask fasyncTask) {
		this("", "", "", new HashMap<String, Object>(), fasyncTask, null);
	}
	
	public DWEAIFasyncResult(FasyncTask fasyncTask, CallbackTask callbackTask) {
        this("", "", "", new HashMap<String, Object>(), fasyncTask, callbackTask);
    }
	
	public DWEAIFasyncResult(String code, String sql_code, String description, Map<String, Object> parameter, FasyncTask fasyncTask) {
		this(code, sql_code, description, parameter, fasyncTask, null);
	}
	
	/**
	 * Both tasks are kept as given and can be replaced later through the setters.
	 */
	public DWEAIFasyncResult(String code, String sql_code, String description, Map<String, Object> parameter, FasyncTask fasyncTask, CallbackTask callbackTask) {
		super(code, sql_code, description, parameter);
		this.fasyncTask  = fasyncTask;
		this.callbackTask = callbackTask;
	}

	public FasyncTask getFasyncTask() {
		return fasyncTask;
	}

	public void setFasyncTask(FasyncTask fasyncTask) {
		this.fasyncTask = fasyncTask;
	}

	public CallbackTask getCallbackTask() {
        return callbackTask;
    }

    public void setCallbackTask(CallbackTask callbackTask) {
        this.callbackTask = callbackTask;
    }
	
}
