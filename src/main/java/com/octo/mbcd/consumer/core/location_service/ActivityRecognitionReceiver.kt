/*
 * Reacts to activity-recognition broadcasts. It first starts DetectionActivitiesService when
 * background mode is enabled and a project token is stored. Then, for intents that carry a result,
 * it checks the most probable activity. A confident IN_VEHICLE reading with stored credentials
 * stops a stale EasyDiagConnectionService and, three seconds later on the main thread, asks it to
 * read in the background. Every result ends in one log entry.
 */
package com.octo.mbcd.consumer.core.location_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import app.ble.Logger
import app.datetime.ActivityUtils
import app.datetime.ConsumerPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

class ActivityRecognitionReceiver : BroadcastReceiver() {

    private val TAG = ActivityRecognitionReceiver::class.java.simpleName

    companion object {}

    override fun onReceive(context: Context?, intent: Intent?) {
        // Start detection activities service if enabled
        if (context != null) {
            val deviceMac = ConsumerPreferences(context).getProjectToken()
            if (ConsumerPreferences(context).isBackgroundEnabled && !TextUtils.isEmpty(deviceMac)) {
                DetectionActivitiesService.start(context)
            }
        }

        // Intents without a recognition result only get the service-start check above.
        if (ActivityRecognitionResult.hasResult(intent)) {
            // Pushes lastScanTime 3000 ms past now, the same span as the restart delay further
            // down.
            EasyDiagConnectionService.lastScanTime = System.currentTimeMillis() + 3000
            val result = ActivityRecognitionResult.extractResult(intent!!)
            var detectedActivity: DetectedActivity = result!!.mostProbableActivity
            val confidence = detectedActivity.confidence
            var logDetail: String = "$TAG:\n"
            logDetail += "Motion type: ${detectedActivity.type} (${getActivityName(detectedActivity.type)}) - Confidence: $confidence"

            // Confidence uses the Play services 0–100 scale, so a vehicle reading of 39 is only
            // logged, while 40 or more goes on to the background read.
            if (detectedActivity.type == DetectedActivity.IN_VEHICLE && confidence >= 40) {
                // Both stored values are required: the token is passed to readBackground and the
                // list is parsed from JSON just below.
                if (!TextUtils.isEmpty(ConsumerPreferences(context!!).getProjectToken()) && !TextUtils.isEmpty(ConsumerPreferences(context).getSerialNumberList())) {
                    val accessToken = ConsumerPreferences(context).getToken(true)
                    val token = ConsumerPreferences(context).getProjectToken()
                    var type = object : TypeToken<ArrayList<SerialNumberModel>>() {}.type
                    val listSerialNumber = Gson().fromJson<ArrayList<SerialNumberModel>>(ConsumerPreferences(context).getSerialNumberList(), type)

                    // Stop the current service connection; the new one is started after the delay below.
                    var isServiceRunning = ActivityUtils.isServiceRunning(context, EasyDiagConnectionService::class.java)

                    if (isServiceRunning) {
                        // The service is stopped only when it is neither background-ready nor
                        // background-fresh, so a running background session is left alone.
                        if (!EasyDiagConnectionService.isBackgroundReady() && !EasyDiagConnectionService.isBackgroundFresh()) {
                            EasyDiagConnectionService.stopEasyDiagService(context)
                        }
                    }

                    // Time to stop connection before start new one.
                    var DELAY = 3000L.toLong()
                    var handler: Handler = Handler(Looper.getMainLooper())
                    // After DELAY the runnable calls readBackground, tagged "AR", only if the
                    // service is no longer running and both flags are still false, using the
                    // tokens and list captured above.
                    handler.postDelayed(Runnable {
                        if (!ActivityUtils.isServiceRunning(context, EasyDiagConnectionService::class.java)) {
                            if (!EasyDiagConnectionService.isBackgroundReady() && !EasyDiagConnectionService.isBackgroundFresh()) {
                                EasyDiagConnectionService.readBackground(context, accessToken, token, listSerialNumber, "AR")
                            }
                        }
                    }, DELAY)
                    logDetail += " - Reading Data Background - issuing Start()"
                }
            }
            Logger.log(TAG, logDetail)
        }
    }

    /**
     * Maps a DetectedActivity type code to a label for the log; for example 3 gives "Still", while
     * 6 or any code not listed falls back to "No Type".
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

}
