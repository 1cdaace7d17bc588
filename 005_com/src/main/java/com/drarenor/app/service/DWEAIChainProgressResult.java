/*
 * A DWEAIChainResult that adds nothing: both constructors forward to the parent, and the
 * no-argument one passes blank codes and an empty parameter map.
 */
package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

public class DWEAIChainProgressResult extends DWEAIChainResult {
	private static final long serialVersionUID = 1L;
	
	public DWEAIChainProgressResult() {
		this("", "", "", new HashMap<String, Object>());
	}
	
	public DWEAIChainProgressResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		super(code, sql_code, description, parameter);
	}

}
