/*
 * Handles activity-transition broadcasts. Like the recognition receiver, it first starts
 * DetectionActivitiesService when background mode is on and a project token exists, then processes
 * only intents whose action is TRANSITION_UPDATE. Each IN_VEHICLE enter event stops a stale
 * EasyDiagConnectionService and schedules a background read three seconds later on the main
 * thread. Each IN_VEHICLE exit event stops a ready background read. Other events, and enter events
 * that lack stored credentials, are written to the log.
 */
package com.octo.mbcd.consumer.core.location_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import app.ble.Logger
import app.datetime.ActivityUtils
import app.datetime.ConsumerPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class ActivityTransitionReceiver : BroadcastReceiver() {

    private val TAG = ActivityTransitionReceiver::class.java.simpleName
    private var context: Context? = null

    companion object {}

    override fun onReceive(context: Context?, intent: Intent?) {

        // Start detection activities service if enabled
        if (context != null) {
            val deviceMac = ConsumerPreferences(context).getProjectToken()
            if (ConsumerPreferences(context).isBackgroundEnabled && !TextUtils.isEmpty(deviceMac)) {
                DetectionActivitiesService.start(context)
            }
        }

        this.context = context
        if (ActivityTransitionResult.hasResult(intent)) {
            // Only logged; the action check below decides whether the result is processed.
            Logger.log(TAG, "Activity Has Result.")
        }
        val action = intent?.action
        // Any other action, or a null intent, falls through and nothing further is done.
        when (action) {
            "ActivityTransitionReceiver.TRANSITION_UPDATE" -> {
                Logger.log(TAG, "Transition Update")
                var result: ActivityTransitionResult? = ActivityTransitionResult.extractResult(intent)
                if (result != null) {
                    // Set to 3000 ms ahead once per non-null result, before any event is examined.
                    EasyDiagConnectionService.lastScanTime = System.currentTimeMillis() + 3000

                    // Handled enter and exit events end with continue, so only the remaining
                    // events reach the log at the bottom of the loop.
                    for (event in result.transitionEvents) {
                        if (event.activityType == DetectedActivity.IN_VEHICLE && event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                            //reading data background
                            if (!TextUtils.isEmpty(ConsumerPreferences(context!!).getProjectToken()) && !TextUtils.isEmpty(ConsumerPreferences(context).getSerialNumberList())) {
                                val accessToken = ConsumerPreferences(context).getToken(true)
                                val token = ConsumerPreferences(context).getProjectToken()
                                var type = object : TypeToken<ArrayList<SerialNumberModel>>() {}.type
                                val listSerialNumber = Gson().fromJson<ArrayList<SerialNumberModel>>(ConsumerPreferences(context).getSerialNumberList(), type)
                                // As on the recognition path, the running service is stopped only
                                // when it is neither background-ready nor fresh.
                                if (ActivityUtils.isServiceRunning(context, EasyDiagConnectionService::class.java)) {
                                    if (!EasyDiagConnectionService.isBackgroundReady() && !EasyDiagConnectionService.isBackgroundFresh()) {
                                        EasyDiagConnectionService.stopEasyDiagService(context)
                                    }
                                }

                                var DELAY = 3000L.toLong()
                                var handler: Handler = Handler(Looper.getMainLooper())
                                // After DELAY the runnable calls readBackground, tagged "AT", only
                                // if the service has stopped and both flags are still false.
                                // Several enter events in one result each post their own runnable.
                                handler.postDelayed(Runnable {
                                    if (!ActivityUtils.isServiceRunning(context, EasyDiagConnectionService::class.java)) {
                                        if (!EasyDiagConnectionService.isBackgroundReady() && !EasyDiagConnectionService.isBackgroundFresh()) {
                                            EasyDiagConnectionService.readBackground(context, accessToken, token, listSerialNumber, "AT")
                                        }
                                    }
                                }, DELAY)
                                Logger.log(TAG, "Reading Data Background - issuing Start()")
                                continue
                            }
                        } else if (event.activityType == DetectedActivity.IN_VEHICLE && event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_EXIT && context != null) {
                            // reading data background Stop
                            var isServiceRunning = ActivityUtils.isServiceRunning(context, EasyDiagConnectionService::class.java)

                            if (isServiceRunning) {
                                // Unlike the enter path, exit acts only when a background read is
                                // ready, and it stops the read rather than the whole service.
                                if (EasyDiagConnectionService.isBackgroundReady()) {
                                    EasyDiagConnectionService.stopReadBackground(context)
                                    Logger.log(TAG, "Reading Data Background - Stop()")
                                }
                            }
                            // Reached only with a non-null context; an exit event with a null
                            // context skips this branch and is logged below.
                            continue
                        }
                        var logDetail: String = "$TAG:\n"
                        // For example, a bicycle enter event logs "ActivityType: 1 (On Bicycle) -
                        // TransitionType: Enter - context: valid".
                        logDetail += "ActivityType: ${event.activityType} (${getActivityName(event.activityType)}) - TransitionType: ${getTransitionName(event.transitionType)} - context: ${if (context != null) "valid" else "null"}"
                        Logger.log(TAG, logDetail)
                    }
                }
            }
        }
    }

    /**
     * Same table as the recognition receiver: unlisted codes such as 6 yield "No Type".
     */
    private fun getActivityName(detectedActivity: Int): String {
        var name: String = "No Type"
        when (detectedActivity) {
            0 -> name = "Vehicle"
            1 -> name = "On Bicycle"
            2 -> name = "On Foot"
            3 -> name = "Still"
            4 -> name = "Unknown"
            5 -> name = "Tilting"
            7 -> name = "Walking"
            8 -> name = "Running"
        }
        return name
    }

    /**
     * Maps transition codes to log labels: 0 gives "Enter", 1 gives "Exit", and anything else "No
     * Type".
     */
    private fun getTransitionName(transitionType: Int): String {
        var name: String = "No Type"
        when (transitionType) {
            0 -> name = "Enter"
            1 -> name = "Exit"
        }
        return name
    }
}
