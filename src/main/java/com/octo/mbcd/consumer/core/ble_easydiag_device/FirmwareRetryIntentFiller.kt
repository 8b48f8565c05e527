/*
 * Puts one boolean extra on an Intent that tells the receiver whether this firmware update is a
 * retry.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.content.Intent

class FirmwareRetryIntentFiller(
    private val isFirmwareRetry: Boolean
): (Intent) -> Unit {
    override fun invoke(p1: Intent) {
        p1.putExtra("FIRMWARE_RETRY_UPDATE", isFirmwareRetry)
    }
}
