/*
 * Base result envelope: a std_data map holding an "execution" map (code, sql_code, description)
 * and a "parameter" entry, plus a transient DigiSrvcode. The setters and getters reach into that
 * map by key, so any map that replaces std_data must contain an "execution" map, or those calls
 * fail. getDWEAIResult builds a new plain DWEAIResult from the current values.
 */
package com.drarenor.app.service;

import com.drarenor.app.eai.DigiSrvcode;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DWEAIResult implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Not serialized; after deserialization it is null, which getDigiSrvcodeOrDefault turns into
	 * the caller's default.
	 */
	private transient DigiSrvcode digiSrvcode = null;
	
	private Map<String, Object> std_data = new HashMap<String, Object>();

	public DWEAIResult() {
		this("", "", "", new HashMap<String, Object>());
	}
	
	public DWEAIResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		Map<String, Object> execution = new HashMap<>();
		execution.put("code", code);
		execution.put("sql_code", sql_code);
		execution.put("description", description);
		std_data.put("execution", execution);
		std_data.put("parameter", parameter);
	}

	/**
	 * Returns the live map, so subclasses such as DWEAIErrorResult add keys to the execution block
	 * through it.
	 */
	protected Map<String, Object> getStdData(){
		return std_data;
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
	
	@Deprecated
	public void setParameter(Map<String, Object> parameter) {
		// Replaces the whole std_data with the given map rather than only the parameter entry,
		// exactly as setParameterAsStd_data does.
		std_data = parameter;
	}
	
	@SuppressWarnings("unchecked")
    public void setParameterUnderStd_data(Map<String, Object> parameter) {
	    // Replaces only the "parameter" entry and leaves the execution block untouched.
	    std_data.put("parameter", parameter);
    }
	
	public void setParameterAsStd_data(Map<String, Object> parameter) {
        std_data = parameter;
    }
	
	public String getCode() {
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
		// If "parameter" was stored as null, HashMap.getOrDefault returns null rather than the
		// empty default, because the key exists.
		return (Map<String, Object>)std_data.getOrDefault("parameter", new HashMap<String, Object>());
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
	
	/**
     * 創建一個 DWEAIResult 實例並完整移轉 getCode(),getSqlCode(),getDescription() 和 getParameter() 的數值
     * @return DWEAIResult
     */
	public DWEAIResult getDWEAIResult(){
		// The three execution values go into a new execution map, so the new result's codes can
		// change independently of this one.
		String code        = this.getCode();
		String sql_code    = this.getSqlCode();
		String description = this.getDescription();
		// Copied as stored, so a String parameter (setParameter(String)) is kept as well.
		Object parameter   = std_data.getOrDefault("parameter", new HashMap<String, Object>());
		
		// Null is passed only to be overwritten on the next line. The stored parameter object is
		// shared, so a map parameter is the same instance in both results.
		DWEAIResult result = new DWEAIResult(code, sql_code, description, null);
		result.getStdData().put("parameter", parameter);
		return result;
	}
}
