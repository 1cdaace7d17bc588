/*
 * Extends the result envelope with a separate chain-parameter map that is kept outside std_data,
 * so getParameter() and the execution block never show it.
 */
package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

public class DWEAIChainResult extends DWEAIResult{
	private static final long serialVersionUID = 1L;

	/** digiChainParameter 區塊，每個 Service 皆有可能對於 digiChainParameter 提出更改的結果 */
	private Map<String,Object> chainParameter = new HashMap<>();
	
	public DWEAIChainResult() {
		this("", "", "", new HashMap<String, Object>());
	}
	
	public DWEAIChainResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		super(code, sql_code, description, parameter);
	}
	
	public Map<String, Object> getChainParameter() {
		return chainParameter;
	}
	
	/**
	 * Entries are added one at a time; a repeated key overwrites the earlier value, and
	 * getChainParameter returns this live map.
	 */
	public void setChainParameter(String key, Object value) {
		this.chainParameter.put(key, value);
	}
	
}
