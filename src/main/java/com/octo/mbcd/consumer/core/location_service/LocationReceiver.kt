/*
 * Debounces location broadcasts: each broadcast goes through one reused two-second countdown, and
 * when the countdown finishes, the activity detection service starts if background mode is enabled
 * and a token is stored. tickRunning is true between ticks and finish, so broadcasts arriving in
 * that window don't call start again.
 */
package com.octo.mbcd.consumer.core.location_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import app.datetime.ConsumerPreferences

class LocationReceiver : BroadcastReceiver() {

    private val tag = LocationReceiver::class.java.simpleName
    private var timer: CountDownTimer? = null
    var tickRunning = false

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(tag, "onReceive Location")
        if (timer == null) {
            // Created only on the first broadcast, so onFinish always uses that first broadcast's
            // context. It runs 2000 ms in total and ticks every 1000 ms.
            timer = object : CountDownTimer(2000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    tickRunning = true
                }

                override fun onFinish() {
                    tickRunning = false
                    context?.let {
                        val token = ConsumerPreferences(it).token()
                        if (ConsumerPreferences(it).isBackgroundEnabled && !TextUtils.isEmpty(token)) {
                            DetectionActivitiesService.start(it)
                        }
                    }
                }
            }
        }
        // The timer is non-null here because the block above has just created it if it was
        // missing.
        if (!tickRunning) {
            timer!!.start()
        }
    }


}
