package com.dortano.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * One toast at a time. Callers on any thread are served: the toast is shown on the main thread.
 */
public class MessageToast {
	private static final MessageToast instance = new MessageToast();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static Toast toast = null;

	public static MessageToast getInstance() {
		return instance;
	}

	public static void show(final Context context, final String text) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	public static void cancel() {
		mainHandler.post(new Runnable() {
			public void run() {
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
			}
		});
	}
}
