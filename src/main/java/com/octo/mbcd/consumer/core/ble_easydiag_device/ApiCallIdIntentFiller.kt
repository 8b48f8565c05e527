/*
 * Adds only the call id extra to an Intent, under the same key the other fillers use.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.content.Intent

class ApiCallIdIntentFiller(
    private val apiCallId: Int
): (Intent) -> Unit {
    override fun invoke(p1: Intent) {
        p1.putExtra("API_CALL_ID", apiCallId)
    }
}
