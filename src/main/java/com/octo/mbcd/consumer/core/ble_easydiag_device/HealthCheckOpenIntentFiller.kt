/*
 * Attaches a health-check open request and its call id to an Intent. The request must fit one of
 * putExtra's Parcelable or Serializable overloads.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.content.Intent
import com.octo.mbcd.consumer.api.requestobject.HealthCheckOpenRequest

class HealthCheckOpenIntentFiller(
    private val healthCheckOpenRequest: HealthCheckOpenRequest,
    private val apiCallId: Int
): (Intent) -> Unit {
    override fun invoke(p1: Intent) {
        p1.putExtra("HEALTH_CHECK_OPEN_REQUEST", healthCheckOpenRequest)
        p1.putExtra("API_CALL_ID", apiCallId)
    }
}
