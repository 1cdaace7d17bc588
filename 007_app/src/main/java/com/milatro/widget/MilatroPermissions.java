/*
 * Asks the held Activity for call permissions. On Android 12 (API level S) and later it picks the
 * ANDROID_12 permission sets, and on older devices the original ones.
 */
package com.milatro.widget;

import android.app.Activity;
import android.os.Build;

public class MilatroPermissions {

    private Activity activity;

    public MilatroPermissions(Activity activity) {
        this.activity = activity;
    }

    public void requestVideoCallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Video requests pass 1 and voice requests pass 2 as the last argument, so the two
            // kinds of request stay distinguishable by that value.
            PermissionsUtils.requestPermissions(activity, PermissionsUtils.PERMISSION_VIDEO_CALL_ANDROID_12, 1);
        } else {
            PermissionsUtils.requestPermissions(activity, PermissionsUtils.PERMISSION_VIDEO_CALL, 1);
        }
    }

    public void requestVoiceCallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PermissionsUtils.requestPermissions(activity, PermissionsUtils.PERMISSION_VOICE_CALL_ANDROID_12, 2);
        } else {
            PermissionsUtils.requestPermissions(activity, PermissionsUtils.PERMISSION_VOICE_CALL, 2);
        }
    }
}
