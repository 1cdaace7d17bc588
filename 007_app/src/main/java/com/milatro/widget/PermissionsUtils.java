package com.milatro.widget;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The runtime permissions a call needs, before and from Android 12 on.
 */
public class PermissionsUtils {
    public static final String[] PERMISSION_VOICE_CALL = {Manifest.permission.RECORD_AUDIO};
    public static final String[] PERMISSION_VIDEO_CALL = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    public static final String[] PERMISSION_VOICE_CALL_ANDROID_12 = {Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT};
    public static final String[] PERMISSION_VIDEO_CALL_ANDROID_12 = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Asks for those of the permissions not yet granted; the activity gets the result under
     * requestCode.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }
}
