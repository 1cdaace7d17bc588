/*
 * Result of a finished asynchronous task, as built by DWEAIFasyncChainEndResult: the standard
 * envelope plus a data key and two header maps.
 */
package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

public class DWEAIFasyncTaskResult extends DWEAIResult {
	private static final long serialVersionUID = 1L;
	
	/** digiDatakey */
	private String digiDatakey;
	/** custom header */
	private Map<String, String> customHeader = new HashMap<>();
	/** custom callback header */
    private Map<String, String> customCallbackHeader = new HashMap<>();

	/**
	 * The parent's no-argument constructor fills in blank codes and an empty parameter map.
	 */
	public DWEAIFasyncTaskResult() {
		super();
	}

	/**
	 * Only the parameter map is given; code, sql_code and description stay empty strings.
	 */
	public DWEAIFasyncTaskResult(Map<String, Object> parameter) {
		super("", "", "", parameter);
	}

	public DWEAIFasyncTaskResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		super(code, sql_code, description, parameter);
	}

	public String getDigiDatakey() {
		return digiDatakey;
	}

	public void setDigiDatakey(String digiDatakey) {
		this.digiDatakey = digiDatakey;
	}

	/**
	 * Stores the caller's map itself, so passing null here makes getCustomHeader return null
	 * instead of the initial empty map.
	 */
	public void setCustomHeader(Map<String, String> customHeader) {
		this.customHeader = customHeader;
	}

	public Map<String, String> getCustomHeader() {
		return this.customHeader;
	}
	
	public void setCustomCallbackHeader(Map<String, String> customCallbackHeader) {
        this.customCallbackHeader = customCallbackHeader;
    }

    public Map<String, String> getCustomCallbackHeader() {
        return this.customCallbackHeader;
    }

}
