/*
 * Keeps blood sugar readings and authorization data in a local database held in the static db,
 * which init must open before any other method runs. save and saveAll store readings for the
 * current device, skip those already present, and pass only the new ones to CloudClient for
 * upload. markUploaded and getUnuploaded track which GlucoseRecord rows have been sent. Both save
 * paths trim the table first to bound its size, and isAuthorized and getAuthInfo read the AuthInfo
 * that saveAuthInfo writes.
 */
package com.dortano.cloud;

import android.content.Context;

import com.lidroid.xutils.a_2;
import com.lidroid.xutils.b.c.h;
import com.lidroid.xutils.b.c.l;
import com.lidroid.xutils.c.b;
import com.dortano.d.AppKeys;
import com.dortano.d.DeviceState;
import com.dortano.domain.BloodSugarData;
import com.dortano.handler.SN_MainHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionStore {
	private static a_2 db = null;

	public static void init(Context context) {
		db = a_2.a(context, "Dortano");
		db.a(false);
		try {
			// A failure here is printed, and init still returns normally.
			db.c(GlucoseRecord.class);
		} catch (b e) {
			e.printStackTrace();
		}
	}

	/*
	 * 存储单条数据
	 */
	public static void save(BloodSugarData data, boolean isHistory,
			Date uploadTime) {
		// Trimming comes before the duplicate check, so the table stays bounded even when this
		// reading turns out to be stored already.
		trimOldRecords();

		// 进行重复性检测
		try {
			db.b(true);
			h where = h.a(GlucoseRecord.class);
			h query = where.a("creatTime", "=", data.getCreatTime()).b(
					"macAddress", "=", DeviceState.getDevice().getAddress());

			// A returned record means this device already has a reading with exactly this
			// creatTime, so nothing is saved or uploaded; if the lookup itself fails, the reading
			// is saved anyway.
			GlucoseRecord savedRecord = db.a(query);
			if (null != savedRecord) {
				return;
			}
		} catch (b e) {
			e.printStackTrace();
		}

		GlucoseRecord glucoseRecord = new GlucoseRecord();
		glucoseRecord.setMacAddress(DeviceState.getDevice().getAddress());
		glucoseRecord.setBloodSugar(String.valueOf(data.getBloodSugarValue()));
		glucoseRecord.setCreatTime(data.getCreatTime());
		glucoseRecord.setTemperature(String.valueOf(data.getTemperature()));

		if (isHistory) {
			glucoseRecord.setHistory("1");
		} else {
			glucoseRecord.setHistory("-1");
		}

		long milliSecond = System.currentTimeMillis();
		Date date = new Date(milliSecond);
		glucoseRecord.setAddTime(date);

		// A non-null uploadTime marks the row as already committed, so getUnuploaded will not
		// return it.
		if (uploadTime != null) {
			glucoseRecord.setUploadTime(uploadTime);
			glucoseRecord.setCommitServer(true);
		} else {
			glucoseRecord.setCommitServer(false);
		}

		db.b(true);
		try {
			// 保存数据
			db.b(glucoseRecord);
		} catch (b e) {
			e.printStackTrace();
		}

		// 上传到云平台
		ArrayList<BloodSugarData> dataList = new ArrayList<>();
		dataList.add(data);
		// The reading is uploaded even when the local save failed, because that failure is only
		// printed.
		CloudClient.uploadData(dataList);
	}

	public static void saveAll(ArrayList<BloodSugarData> data,
			boolean isHistory, Date uploadTime) {
		trimOldRecords();

		ArrayList<BloodSugarData> missingData = new ArrayList<>();
		for (int i = 0; i < data.size(); i++) {
			try {
				db.b(true);
				// Matching here works by whole minute, not exact time: a creatTime 42.3 seconds
				// into a minute gives a window from 0.3 to 60.3 seconds into that minute, since
				// setSeconds keeps the milliseconds.
				Date dateStart = new Date(data.get(i).getCreatTime()
						.getTime());
				dateStart.setSeconds(0);
				Date dateEnd = new Date(dateStart.getTime() + 60 * 1000);
				l where = l.a("creatTime", ">=",
						dateStart).b("creatTime", "<", dateEnd);
				h query = h.a(GlucoseRecord.class)
						.a(where).b("macAddress", "=",
								DeviceState.getDevice().getAddress());
				GlucoseRecord savedRecord = db.a(query);
				if (null == savedRecord) {
					missingData.add(data.get(i));
				}
			} catch (b e) {
				e.printStackTrace();
			}
		}

		for (int i = 0; i < missingData.size(); i++) {
			// saveWithoutCheck is always given true, so these rows get history "1" and
			// commitServer false.
			saveWithoutCheck(missingData.get(i), true);
		}

		// 上传到云平台
		if (missingData.size() > 0) {
			CloudClient.uploadData(missingData);
		}
	}

	private static void saveWithoutCheck(BloodSugarData data, boolean isHistory) {
		GlucoseRecord glucoseRecord = new GlucoseRecord();
		glucoseRecord.setMacAddress(DeviceState.getDevice().getAddress());
		glucoseRecord.setBloodSugar(String.valueOf(data.getBloodSugarValue()));
		glucoseRecord.setCreatTime(data.getCreatTime());
		glucoseRecord.setTemperature(String.valueOf(data.getTemperature()));

		if (isHistory) {
			glucoseRecord.setHistory("1");
		} else {
			glucoseRecord.setHistory("-1");
		}

		glucoseRecord.setCommitServer(false);
		long milliSecond = System.currentTimeMillis();
		Date date = new Date(milliSecond);
		glucoseRecord.setAddTime(date);

		try {
			// 保存需要上传到云平台的数据
			db.b(glucoseRecord);
		} catch (b e) {
			e.printStackTrace();
		}
	}

	public static <T> void markUploaded(ArrayList<T> data) {
		for (int i = 0; i < data.size(); i++) {
			// The type of the first element decides the branch for every index: BloodSugarData
			// items are looked up by creatTime and device address, and any other element is cast
			// to GlucoseRecord and updated directly.
			if (data.get(0) instanceof BloodSugarData) {
				try {
					db.b(true);
					BloodSugarData uploadedData = (BloodSugarData) data.get(i);
					h where = h.a(GlucoseRecord.class);
					h query = where.a("creatTime", "=",
							uploadedData.getCreatTime()).b("macAddress", "=",
							DeviceState.getDevice().getAddress());

					GlucoseRecord savedRecord = db.a(query);
					if (null == savedRecord) {
						continue;
					}
					savedRecord.setCommitServer(true);
					long milliSecond = System.currentTimeMillis();
					Date date = new Date(milliSecond);
					savedRecord.setUploadTime(date);

					db.a(savedRecord, "isCommitServer", "uploadTime");
				} catch (b e) {
					e.printStackTrace();
				} finally {
					// isUploadBusy is cleared after every element, including skipped and failed
					// ones, and is left untouched for an empty list.
					SN_MainHandler.isUploadBusy = false;
				}
			} else {
				GlucoseRecord record = (GlucoseRecord) data.get(i);
				try {
					db.b(true);
					long milliSecond = System.currentTimeMillis();
					Date date = new Date(milliSecond);
					record.setUploadTime(date);

					record.setCommitServer(true);
					db.a(record, "isCommitServer", "uploadTime");
				} catch (b e) {
					e.printStackTrace();
				} finally {
					SN_MainHandler.isUploadBusy = false;
				}
			}
		}
	}

	/*
	 * 获取待上传的记录。每次最多取100条
	 */
	public static ArrayList<GlucoseRecord> getUnuploaded() {
		db.b(true);
		h where = h.a(GlucoseRecord.class);
		h query = where.a("isCommitServer", "!=", true);
		try {
			List<?> dbList = db.b(query);
			ArrayList<GlucoseRecord> list = new ArrayList<GlucoseRecord>();
			// With 250 pending rows the first 100 returned by the query are kept; null comes back
			// only when the query fails.
			int maxSize = 100;
			int listSize = dbList.size();
			if (listSize > maxSize)
				listSize = maxSize;

			for (int i = 0; i < listSize; i++) {
				list.add((GlucoseRecord) dbList.get(i));
			}
			return list;
		} catch (b e) {
			e.printStackTrace();
		}

		return null;
	}

	// 保持数据库容量在1w（多出来一千避免频繁清理）以内。删除时间最早的记录
	private static void trimOldRecords() {
		try {
			db.b(true);
			long tableSize = db.b(GlucoseRecord.class);
			GlucoseRecord last = db.a(GlucoseRecord.class);
			// An empty table returns here, before any size check.
			if (last == null) {
				return;
			}
			int lastId = last.getRecordId();
			// With 10500 rows and a last id of 10500, the cutoff is id below 1500; at 10000 rows
			// or fewer nothing is trimmed.
			if (tableSize > 10000) {
				db.a(GlucoseRecord.class, l.a("id", "<", lastId - 9000));
			}
		} catch (b e) {
			e.printStackTrace();
		}
	}

	public static void saveAuthInfo(AuthInfo info) {
		db.a(false);
		try {
			db.c(AuthInfo.class);
		} catch (b e) {
			e.printStackTrace();
		}
		try {
			db.a(info);
		} catch (b e) {
			e.printStackTrace();
		}
	}

	public static boolean isAuthorized() {
		db.b(true);
		// authMode 1 returns true before the database is consulted.
		if (AppKeys.authMode == 1) {
			return true;
		}

		try {
			List<?> dbList = db.b(h
					.a(AuthInfo.class).a("macAddress", "=",
							DeviceState.getDevice().getAddress()));
			if (null != dbList && dbList.size() > 0) {
				if (null != dbList.get(0)) {
					// AppKeys.authMode == 3 时，一经授权永久有效。
					if (AppKeys.authMode == 3) {
						return true;
					}

					// The stored expiry is parsed as seconds and compared with the clock in whole
					// seconds, so an expiry of 1000 against 999999 ms (999 s) still passes, and a
					// token stays valid through the second it names.
					long expireTime = Long
							.valueOf(((AuthInfo) dbList.get(0))
									.getAccessTokenExpire());
					if (expireTime >= System.currentTimeMillis() / 1000) {
						// 未超过授权日期，允许上传
						return true;
					} else {
						// 已过期
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (b e) {
			e.printStackTrace();
		}

		return false;
	}

	public static String[] getAuthInfo() {
		db.b(true);

		// Index 0 holds the access token and index 1 the session key; null means no AuthInfo was
		// found or the lookup failed.
		String[] authInfo = new String[2];
		try {
			AuthInfo info = db.a(h.a(AuthInfo.class));
			if (info == null) {
				return null;
			}

			authInfo[0] = info.getAccessToken();
			authInfo[1] = info.getSessionKey();
		} catch (b e) {
			e.printStackTrace();
			return null;
		}

		return authInfo;
	}
}
