/*
 * Intermediate chain result for an asynchronous step. On top of the chain-parameter map from
 * DWEAIChainResult, it carries the FasyncChainTask to run and an optional CallbackTask for the
 * exception path.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.CallbackTask;
import com.drarenor.app.eai.FasyncChainTask;

import java.util.HashMap;
import java.util.Map;

public class DWEAIFasyncChainResult extends DWEAIChainResult{
	private static final long serialVersionUID = 1L;
	
	/** FasyncChainTask */
	private FasyncChainTask  fasyncChainTask  = null;

	/** callbackTaskOnException */
    private CallbackTask callbackTaskOnException = null;
    
	/**
	 * The first three constructors all funnel into the six-argument one. They pass null for
	 * callbackTaskOnException when none is given, and blank codes with an empty parameter map when
	 * no envelope values are given.
	 */
	public DWEAIFasyncChainResult(FasyncChainTask fasyncChainTask) {
		this("", "", "", new HashMap<String, Object>(), fasyncChainTask, null);
	}
	
	public DWEAIFasyncChainResult(FasyncChainTask fasyncChainTask, CallbackTask callbackTaskOnException) {
        this("", "", "", new HashMap<String, Object>(), fasyncChainTask, callbackTaskOnException);
    }
	
	public DWEAIFasyncChainResult(String code, String sql_code, String description, Map<String, Object> parameter, FasyncChainTask fasyncChainTask) {
		this(code, sql_code, description, parameter, fasyncChainTask, null);
	}
	
	/**
	 * Both tasks are stored as given, without any null check.
	 */
	public DWEAIFasyncChainResult(String code, String sql_code, String description, Map<String, Object> parameter, FasyncChainTask fasyncChainTask, CallbackTask callbackTaskOnException) {
		super(code, sql_code, description, parameter);
		this.fasyncChainTask       = fasyncChainTask;
		this.callbackTaskOnException = callbackTaskOnException;
	}

	public FasyncChainTask getFasyncChainTask() {
		return fasyncChainTask;
	}

	public void setFasyncChainTask(FasyncChainTask fasyncChainTask) {
		this.fasyncChainTask = fasyncChainTask;
	}

	public CallbackTask getCallbackTaskOnException() {
        return callbackTaskOnException;
    }

    public void setCallbackTaskOnException(CallbackTask callbackTaskOnException) {
        this.callbackTaskOnException = callbackTaskOnException;
    }
	
}
