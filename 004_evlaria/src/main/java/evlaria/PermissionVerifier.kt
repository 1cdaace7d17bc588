package evlaria

import android.content.Context

/**
 * Asks the host app for Android permissions; the SDK has no Activity of its own.
 */
interface PermissionVerifier {
    fun requestPermissionWithResult(context: Context, requestStringId: Int, resultListener: OnPermissionsResultListener?, vararg permissions: String)

    fun requestPermission(context: Context, requestStringId: Int, vararg permissions: String)

    /** The location permissions the app still lacks. */
    fun getPendingLocationPermissions(context: Context): Array<String>

    fun interface OnPermissionsResultListener {
        /** @param permissionsNotGranted empty when every permission was granted */
        fun onRequestPermissionsResult(permissionsNotGranted: List<String>)
    }
}
