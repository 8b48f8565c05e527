/*
 * On any broadcast, starts the activity detection service when background mode is enabled and a
 * token is stored. It uses the same check as LocationReceiver but without a delay.
 */
package com.octo.mbcd.consumer.core.location_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.datetime.ConsumerPreferences

/**
 * Network Receiver
 */
class NetworkConnectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Clears any pending abort, so an ordered broadcast continues to later receivers.
        clearAbortBroadcast()
        context?.let {
            val token = ConsumerPreferences(it).token()
            if (ConsumerPreferences(it).isBackgroundEnabled && !TextUtils.isEmpty(token)) {
                DetectionActivitiesService.start(it)
            }
        }
    }
}
