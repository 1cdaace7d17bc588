/*
 * Carries the final outcome of a chain: an ordinary DWEAIResult envelope plus the
 * DWEAIChainTotalResult passed in, which is kept by reference and returned as is.
 */
package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

public class DWEAIChainEndResult extends DWEAIResult{
	private static final long serialVersionUID = 1L;

	private DWEAIChainTotalResult chainTotalResult;
	
	/**
	 * The envelope fields start blank, with an empty parameter map.
	 */
	public DWEAIChainEndResult(DWEAIChainTotalResult chainTotalResult) {
		this("", "", "", new HashMap<String, Object>(), chainTotalResult);
	}
	
	public DWEAIChainEndResult(String code, String sql_code, String description, Map<String, Object> parameter,DWEAIChainTotalResult chainTotalResult) {
		super(code, sql_code, description, parameter);
		this.chainTotalResult = chainTotalResult;
	}
	
	public DWEAIChainTotalResult getChainTotalResult() {
		return chainTotalResult;
	}
	
}
