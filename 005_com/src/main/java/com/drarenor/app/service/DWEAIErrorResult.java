/*
 * Error variant of the result envelope that keeps a message and a stack trace as extra keys inside
 * the same "execution" map as code and description.
 */
package com.drarenor.app.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DWEAIErrorResult extends DWEAIResult implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public DWEAIErrorResult(){
		this("", "", "", new HashMap<String, Object>());
	}
	public DWEAIErrorResult(String code, String sql_code, String description, Map<String, Object> parameter) {
		super(code, sql_code, description, parameter);
	}
	
	public String getMessage() {
		// String.valueOf turns an absent key into "" but a stored null into the text "null";
		// getStacktrace behaves the same way.
		return String.valueOf(((Map<String,Object>)super.getStdData().get("execution")).getOrDefault("message", ""));
	}
	
	public void setMessage(String message) {
		((Map<String,Object>)super.getStdData().get("execution")).put("message", message);
	}
	
	public String getStacktrace() {
		return String.valueOf(((Map<String,Object>)super.getStdData().get("execution")).getOrDefault("stacktrace", ""));
	}
	
	public void setStacktrace(String stacktrace) {
		((Map<String,Object>)super.getStdData().get("execution")).put("stacktrace", stacktrace);
	}
	

}
