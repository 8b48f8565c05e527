/*
 * Runs GCM Network Manager tasks. Only a task whose tag equals restartAction does any work, and
 * only while a token is stored. In that case it restarts EasyDiagConnectionService if it isn't
 * running, then restarts activity detection and reports success. Any other tag, or an empty token,
 * returns RESULT_FAILURE without doing anything.
 */
package com.octo.mbcd.consumer.core.location_service

import android.text.TextUtils
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.TaskParams
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import app.datetime.ActivityUtils
import app.datetime.ConsumerPreferences

/**
 *
 * Restarts the activity detection service when the scheduled restart task runs
 *
 */
class MyGSMTaskService : GcmTaskService() {
    private val tag = MyGSMTaskService::class.java.simpleName

    companion object {
        /**
         * Tag that a scheduled task must carry for onRunTask to act on it.
         */
        val restartAction = "RESTART_ACTIVITY_DETECTION_SERVICE"
    }

    override fun onRunTask(taskParams: TaskParams): Int {
        val action = taskParams.tag
        var result = GcmNetworkManager.RESULT_FAILURE
        // Both conditions are needed. A matching tag with an empty token still falls through to
        // failure.
        if (restartAction == action && !TextUtils.isEmpty(ConsumerPreferences(this).token())) {
            if (!ActivityUtils.isServiceRunning(this, EasyDiagConnectionService::class.java)) {
                //if service is dead, reconnect
                EasyDiagConnectionService.restart(this, ConsumerPreferences(this).getToken(true), ConsumerPreferences(this).token(), ConsumerPreferences(this).getSerialNumber())
            }
            //Reconnect to activity detection service
            DetectionActivitiesService.restart(this)
            // This is the only path that reports success.
            result = GcmNetworkManager.RESULT_SUCCESS
        }

        return result
    }
}
