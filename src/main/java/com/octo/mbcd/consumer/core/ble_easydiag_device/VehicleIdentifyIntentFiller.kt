/*
 * Puts one boolean extra on an Intent that tells the receiver whether vehicle identification is
 * required.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.content.Intent

class VehicleIdentifyIntentFiller(
    private val isNeedVehicleIdentify: Boolean
) : (Intent) -> Unit {
    override fun invoke(p1: Intent) {
        p1.putExtra("NEED_VEHICLE_IDENTIFY", isNeedVehicleIdentify)
    }
}
