/*
 * Holds the accumulated result of a chain in the same std_data layout as DWEAIResult: an
 * "execution" map with code, sql_code and description, and a "parameter" entry. It does not extend
 * DWEAIResult, so the accessors over its own map are repeated here. DWEAIFasyncChainEndResult
 * reads these values to build its task result.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.DigiSrvcode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DWEAIChainTotalResult implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transient, so it is dropped on serialization and reads back as null; getDigiSrvcodeOrDefault
	 * then returns the caller's default in its place.
	 */
	private transient DigiSrvcode digiSrvcode = null;
	
	private Map<String, Object> std_data = new HashMap<>();

	public DWEAIChainTotalResult() {
		this("", "", "", new HashMap<String, Object>());
	}
	
	/**
	 * Builds a fresh execution map on each call, while the parameter map is stored by reference
	 * and not copied.
	 */
	public DWEAIChainTotalResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		Map<String, Object> execution = new HashMap<>();
		execution.put("code", code);
		execution.put("sql_code", sql_code);
		execution.put("description", description);
		std_data.put("execution", execution);
		std_data.put("parameter", parameter);
	}

	public void setCode(String code) {
		((Map<String,Object>)std_data.get("execution")).put("code", code);
	}
	
	public void setSqlCode(String sql_code) {
		((Map<String,Object>)std_data.get("execution")).put("sql_code", sql_code);
	}
	
	public void setDescription(String description) {
		((Map<String,Object>)std_data.get("execution")).put("description", description);
	}
	
	@SuppressWarnings("unchecked")
	public void setParameter(String parameter) {
		std_data.put("parameter", parameter);
	}
	
	public String getCode() {
		// getOrDefault gives "" only when the key is absent; a key stored with a null value
		// returns null.
		return (String) ((Map<String,Object>)std_data.get("execution")).getOrDefault("code", "");
	}
	
	public String getSqlCode() {
		return (String) ((Map<String,Object>)std_data.get("execution")).getOrDefault("sql_code", "");
	}
	
	public String getDescription() {
		return (String) ((Map<String,Object>)std_data.get("execution")).getOrDefault("description", "");
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Object> getParameter() {
		return (Map<String, Object>) std_data.getOrDefault("parameter", new HashMap<String, Object>());
	}
	
	public DigiSrvcode getDigiSrvcode() {
		return digiSrvcode;
	}
	
	/**
	 * getDigiSrvcode
	 * @param defaultVaule 當等於預設值時 返回該預設值，否則返回 digiSrvcode
	 * @return 若沒有指定 digiSrvcode ，則回傳預設值，否則回傳 digiSrvcode
	 */
	public DigiSrvcode getDigiSrvcodeOrDefault(DigiSrvcode defaultVaule) {
		if(digiSrvcode == null){
			return defaultVaule;
		}
		return digiSrvcode;
	}
	
	public void setDigiSrvcode(DigiSrvcode digiSrvcode) {
		this.digiSrvcode = digiSrvcode;
	}
}
