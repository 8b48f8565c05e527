/*
 * Attaches a telematics health-check data request and its call id to an Intent. The request is
 * stored through putExtra, so its type must match a Parcelable or Serializable overload.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.content.Intent
import com.octo.mbcd.consumer.api.requestobject.HealthCheckTelematicsDataRequest

class HealthCheckTelematicsIntentFiller(
    private val healthCheckTelematicsDataRequest: HealthCheckTelematicsDataRequest,
    private val apiCallId: Int
): (Intent) -> Unit {
    override fun invoke(p1: Intent) {
        p1.putExtra("HEALTH_CHECK_TELEMATICS_DATA_REQUEST", healthCheckTelematicsDataRequest)
        p1.putExtra("API_CALL_ID", apiCallId)
    }
}
