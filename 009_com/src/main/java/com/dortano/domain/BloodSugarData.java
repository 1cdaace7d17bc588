/*
 * Serializable holder for one blood sugar reading: the value, a temperature, a code byte, a
 * creation time, a history marker, a unit and a data number. Each field has a plain getter and
 * setter with no checks, so an unset field keeps its Java default: zero for numbers, null for the
 * time and the history marker.
 */
package com.dortano.domain;

import java.io.Serializable;
import java.util.Date;

public class BloodSugarData implements Serializable {

	private int dataNum;
	private float bloodSugarValue;
	private float temperature;
	private byte code;
	private Date creatTime;
	private String isHistory;
	private int unit;
	


	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public int getDataNum() {
		return dataNum;
	}

	public void setDataNum(int dataNum) {
		this.dataNum = dataNum;
	}

	public String getIsHistory() {
		return isHistory;
	}

	public void setIsHistory(String isHistory) {
		this.isHistory = isHistory;
	}

	public Date getCreatTime() {
		return creatTime;
	}

	public void setCreatTime(Date creatTime) {
		this.creatTime = creatTime;
	}

	public float getBloodSugarValue() {
		return bloodSugarValue;
	}

	public void setBloodSugarValue(float bloodSugarValue) {
		this.bloodSugarValue = bloodSugarValue;
	}


	public byte getCode() {
		return code;
	}

	public void setCode(byte code) {
		this.code = code;
	}

	public float getTemperature() {
		return temperature;
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

}
