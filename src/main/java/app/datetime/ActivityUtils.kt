/*
 * Companion helpers answer three independent yes/no questions about app state: whether WorkManager
 * holds running or enqueued work under a tag, whether a runtime permission is granted, and whether
 * a service class is among the running services.
 */
package app.datetime

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat
import androidx.work.WorkInfo
import androidx.work.WorkManager

class ActivityUtils {

    companion object ServiceChecker {

        fun hasActiveWork(context: Context, tag: String): Boolean {
            val futures = WorkManager.getInstance(context).getWorkInfosByTag(tag)
            var hasActiveWork = false

            // The call blocks on the future until WorkManager returns the tag's work list. One
            // RUNNING or ENQUEUED item makes the result true. Any exception, such as an
            // interrupted wait, is printed and the result stays false.
            try {
                futures.get().forEach { workInfo ->
                    if (workInfo.state == WorkInfo.State.RUNNING || workInfo.state == WorkInfo.State.ENQUEUED) {
                        hasActiveWork = true
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return hasActiveWork
        }

        fun hasPermission(context: Context, permission: String?): Boolean = isPermissionGranted(context, permission)

        fun isPermissionGranted(context: Context, permission: String?): Boolean {

            return ContextCompat.checkSelfPermission(
                context,
                permission!!
            ) == PackageManager.PERMISSION_GRANTED
        }

        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {

            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The service name is compared as a fully qualified class name, so only an exact class
            // match counts.
            for (service in manager.getRunningServices(Int.MAX_VALUE)) {
                if (serviceClass.name == service.service.className)  return true
            }
            return false
        }
    }
}
