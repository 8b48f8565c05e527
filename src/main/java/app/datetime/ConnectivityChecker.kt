package app.datetime

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build

/**
 * Answers whether the network, the location service and the activity-recognition permission are
 * available right now.
 */
object ConnectivityChecker {

    /** True when there is an active, connected network. */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Always the same answer as isConnected.
     */
    fun isNetworkAvailable(context: Context): Boolean = isConnected(context)

    /** True when GPS or network location is switched on. */
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either provider switched on is enough; only both off gives false.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /** Activity recognition is a runtime permission from Android 10; before that it is granted. */
    fun isActivityRecognitionGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ActivityUtils.isPermissionGranted(context, Manifest.permission.ACTIVITY_RECOGNITION)
}
