package com.dortano.cloud;

import com.lidroid.xutils.b.a.b;
import com.lidroid.xutils.b.a.e;
import com.lidroid.xutils.b.a.g;
import com.lidroid.xutils.b.a.h;

import java.util.Date;

/**
 * SessionStore queries by the quoted names "creatTime", "macAddress" and "isCommitServer", so
 * these strings must stay in step with those queries.
 */
@h(a = "SC_BloodSuger")
public class GlucoseRecord {
	@b(a = "macAddress")
	private String macAddress;
	@b(a = "bloodSuger")
	private String bloodSugar;
	@b(a = "creatTime")
	private Date creatTime;
	@b(a = "tempreture")
	private String temperature;
	/**
	 * Holds "1" for history and "-1" for live readings, as written by SessionStore.
	 */
	@b(a = "isHistory")
	private String history;
	@b(a = "addTime")
	private Date addTime;
	@b(a = "uploadTime")
	private Date uploadTime;
	/**
	 * Starts false, so a record counts as unuploaded until it is marked.
	 */
	@b(a = "isCommitServer")
	private boolean commitServer = false;

	@e
	@g
	private int id;

	/**
	 * trimOldRecords derives its deletion cutoff from this id.
	 */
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
