/*
 * Puts the firmware version and firmware status into an Intent as two separate string extras, in
 * the form the caller passes them.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.content.Intent

class FirmwareStatusIntentFiller(
    private val firmwareVersion: String,
    private val firmwareStatus: String
): (Intent) -> Unit {
    override fun invoke(p1: Intent) {
        p1.putExtra("FIRMWARE_VERSION", firmwareVersion)
        p1.putExtra("FIRMWARE_STATUS", firmwareStatus)
    }
}
