/*
 * Builds a snapshot of the local host for EAI messages. The constructor copies prod, version, IP
 * and id from DWEAIProperties.getProperties, so it throws if those properties are not set yet, and
 * records the whole-hour UTC offset and a timestamp. lang and acct are filled in later by setters,
 * and toJSON serializes the fields with Gson.
 */
package com.drarenor.app.eai;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DigiHost {

	public enum lang{
		zh_TW("zh_TW"),
		zh_CN("zh_CN"),
		en("en"),
		vi("vi");
		private String value;
		lang(String value) {
			this.value = value;
		}
		public String value() {
			return this.value;
		}
	}

	public DigiHost(){
		this.init();
	}

	/**
	 * Public, so it can be called again to refresh the copied values and the timestamp; lang and
	 * acct keep their values.
	 */
	public void init(){
		DWEAIProperties eaiProperties = DWEAIProperties.getProperties();
		this.prod = eaiProperties.getHostProd();
		this.ver = eaiProperties.getHostVer();
		this.ip = eaiProperties.getHostIp();
		this.id = eaiProperties.getHostId();
		this.timezone = getTimezoneOffset();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		// Seventeen digits from the four-digit year down to milliseconds, with no separators, in
		// the JVM's default time zone.
		this.timestamp = sdf.format(new Date());
	}

	private String prod;
	private String ver;
	private String ip;
	private String id;
	private String lang;
	private String timezone;
	private String timestamp;
	private String acct;

	public String getProd() {
		return this.prod;
	}

	public String getVer() {
		return this.ver;
	}

	public String getIp() {
		return this.ip;
	}

	public String getId() {
		return this.id;
	}

	public String getLang() {
		return this.lang;
	}

	public void setLang(lang lang) {
		this.lang = lang.value();
	}

	public String getTimezone() {
		return this.timezone;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public String getAcct() {
		return this.acct;
	}

	public void setAcct(String acct) {
		this.acct = acct;
	}

	private String getTimezoneOffset() {
		TimeZone timeZone = TimeZone.getDefault();
		Calendar calendar = GregorianCalendar.getInstance(timeZone);
		int timeZoneOffset = timeZone.getOffset(calendar.getTimeInMillis());
		// Integer division drops the minutes: +5:30 (19800000 ms) gives "+5", -3:30 gives "-3",
		// and UTC gives "+0".
		String timeZoneOffsetString = String.format("%d",Math.abs(timeZoneOffset / (3600 * 1000)));
		timeZoneOffsetString = (timeZoneOffset >= 0 ? "+" : "-") +timeZoneOffsetString;
		return timeZoneOffsetString;
	}

	public String toJSON(){
		Gson gson = new Gson();
		// Gson writes the private fields directly and by default leaves out the ones still null,
		// such as lang or acct before they are set.
		return gson.toJson(this);
	}
}
