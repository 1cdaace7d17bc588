/*
 * Implements PermissionVerifier without ever prompting the user. Only
 * getPendingLocationPermissions checks real grants.
 */
package evlaria.customer

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import evlaria.PermissionVerifier

internal class EmptyPermissionVerifier: PermissionVerifier {
    override fun requestPermissionWithResult(context: Context, requestStringId: Int, resultListener: PermissionVerifier.OnPermissionsResultListener?, vararg permissions: String) {
        // Echoes every requested permission back unchecked; a null listener gets nothing.
        resultListener?.onRequestPermissionsResult(permissions.toList())
    }

    override fun requestPermission(context: Context, requestStringId: Int, vararg permissions: String) {}

    override fun getPendingLocationPermissions(context: Context): Array<String> {
        val resultList = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)
        // Background location is checked only from API 29 (Q) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resultList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        // An empty array means every listed permission is granted.
        return resultList.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
    }
}
