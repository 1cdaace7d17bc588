/*
 * Lazily created single instance that picks a log directory and starts or stops a LogcatReader
 * thread, which copies this process's log lines into a file there.
 */
package com.lidroid.xutils.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class LogcatHelper {
	//////////日志保存本地 ///////////////////////
	private static LogcatHelper instance = null;
	private int pid;
	private LogcatReader logcatReader = null;
	private static String logDir;

	public void init(Context context) {
		// External storage is used when mounted, otherwise the app's internal files directory;
		// mkdirs below creates the directory if it is missing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			logDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "AcmeHealth";
		} else {
			logDir = context.getFilesDir().getAbsolutePath() + File.separator + "miniGPS";
		}
		File file = new File(logDir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static LogcatHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LogcatHelper(context);
		}
		return instance;
	}

	private LogcatHelper(Context context) {
		init(context);
		pid = android.os.Process.myPid();
	}

	/**
	 * A reader is created only when none exists; since a Thread can be started only once, start
	 * must not be called twice without a stop in between.
	 */
	public void start() {
		if (logcatReader == null) {
			logcatReader = new LogcatReader(this, String.valueOf(pid), logDir);
		}
		logcatReader.start();
	}

	public void stop() {
		if (logcatReader != null) {
			logcatReader.stopReading();
			logcatReader = null;
		}
	}
}
