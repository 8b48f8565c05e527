/*
 * STAND-IN for Google's GCM task service (play-services-gcm, withdrawn and no longer served),
 * compiled with the app. Only the members the app calls: a task runs when the service is started
 * with its tag, as GcmNetworkManager.schedule does here.
 */
package com.google.android.gms.gcm

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** The parameters of one run of a task: its tag. */
class TaskParams(val tag: String)

/** A service that runs scheduled tasks through [onRunTask]. */
abstract class GcmTaskService : Service() {

    abstract fun onRunTask(taskParams: TaskParams): Int

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs the task at once on the main thread; GCM ran onRunTask on a background thread.
        intent?.getStringExtra(GcmNetworkManager.EXTRA_TAG)?.let { onRunTask(TaskParams(it)) }
        stopSelf(startId)
        return START_NOT_STICKY
    }
}

/** Schedules the tasks of a [GcmTaskService]; here a scheduled task runs at once. */
class GcmNetworkManager private constructor(private val context: Context) {

    fun schedule(service: Class<out GcmTaskService>, tag: String) {
        context.startService(Intent(context, service).putExtra(EXTRA_TAG, tag))
    }

    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_FAILURE = 2
        internal const val EXTRA_TAG = "tag"

        fun getInstance(context: Context) = GcmNetworkManager(context.applicationContext)
    }
}
