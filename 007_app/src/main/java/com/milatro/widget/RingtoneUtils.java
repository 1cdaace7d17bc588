/*
 * Keeps one process-wide Ringtone for the default ringtone URI, loads it on first start and reuses
 * it afterwards. Start, stop and query are synchronized, so calls from different threads see one
 * ringing flag.
 */
package com.milatro.widget;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;

/**
 * Plays the device's ringtone for an incoming call.
 */
public class RingtoneUtils {
    private static RingtoneUtils instance;

    private final Context context;
    private Ringtone ringtone;
    private boolean ringing;

    private RingtoneUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RingtoneUtils getInstance(Context context) {
        if (instance == null) {
            instance = new RingtoneUtils(context);
        }
        return instance;
    }

    public synchronized void startRinging() {
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        // getRingtone can return null when no ringtone is available. The flag is still set, so
        // isRinging reports the request rather than actual sound. The isPlaying check keeps a
        // second start from restarting the sound.
        if (ringtone != null && !ringtone.isPlaying()) {
            ringtone.play();
        }
        ringing = true;
    }

    public synchronized void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
        }
        ringing = false;
    }

    public synchronized boolean isRinging() {
        return ringing;
    }
}
