/*
 * Maps one stored blood sugar reading onto the SC_BloodSuger table through xUtils column
 * annotations. id is the key, read by getRecordId and never set here. Values and temperature are
 * kept as strings, and history holds the flag string that SessionStore writes as "1" or "-1".
 */
package com.dortano.cloud;

import com.lidroid.xutils.b.a.g;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.util.Date;

@Table(name = "SC_BloodSuger")
public class GlucoseRecord {
	@Column(column = "macAddress")
	private String macAddress;
	@Column(column = "bloodSuger")
	private String bloodSugar;
	@Column(column = "creatTime")
	private Date creatTime;
	@Column(column = "tempreture")
	private String temperature;
	@Column(column = "isHistory")
	private String history;
	@Column(column = "addTime")
	private Date addTime;
	@Column(column = "uploadTime")
	private Date uploadTime;
	/**
	 * Starts false, so a record saved without an upload time counts as unsent; getUnuploaded
	 * selects rows where this column is not true.
	 */
	@Column(column = "isCommitServer")
	private boolean commitServer = false;

	@Id
	@g
	private int id;

	public int getRecordId() {
		return id;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getBloodSugar() {
		return bloodSugar;
	}

	public void setBloodSugar(String bloodSugar) {
		this.bloodSugar = bloodSugar;
	}

	public Date getCreatTime() {
		return creatTime;
	}

	public void setCreatTime(Date creatTime) {
		this.creatTime = creatTime;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public String getHistory() {
		return history;
	}

	public void setHistory(String history) {
		this.history = history;
	}

	public void setAddTime(Date addTime) {
		this.addTime = addTime;
	}

	public void setUploadTime(Date uploadTime) {
		this.uploadTime = uploadTime;
	}

	public void setCommitServer(boolean commitServer) {
		this.commitServer = commitServer;
	}
}
