/*
 * Restarts DetectionActivitiesService after the device finishes booting, but only when background
 * mode is enabled and a project token is stored.
 */
package com.octo.mbcd.consumer.core.location_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.datetime.ConsumerPreferences

class BootCompleteReceiver : BroadcastReceiver() {
    private val tag = BootCompleteReceiver::class.java.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent!!.action
        // Other actions are ignored. The boot path uses startAfterBoot rather than the start call
        // that the activity receivers make.
        if (Intent.ACTION_BOOT_COMPLETED == action) {
            // Start detection activities service if enabled
            if (context != null) {
                val deviceMac = ConsumerPreferences(context).getProjectToken()
                if (ConsumerPreferences(context).isBackgroundEnabled && !TextUtils.isEmpty(deviceMac)) {
                    DetectionActivitiesService.startAfterBoot(context)
                }
            }
        }
    }

}
