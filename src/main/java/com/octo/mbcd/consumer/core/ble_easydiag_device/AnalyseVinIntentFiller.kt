/*
 * Writes a VIN-analysis request and its call id into an Intent as extras, so the receiver can pair
 * the request with its response.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.content.Intent
import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest

class AnalyseVinIntentFiller(
    private val request: AnalyseVINRequest,
    private val apiCallId: Int
): (Intent) -> Unit {
    override fun invoke(p1: Intent) {
        p1.putExtra("ANALYSE_VIN_REQUEST", request)
        p1.putExtra("API_CALL_ID", apiCallId)
    }
}
