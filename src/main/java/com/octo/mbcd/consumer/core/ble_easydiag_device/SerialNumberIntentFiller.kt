/*
 * Stores one serial number string under the list-serial-number request key, together with the call
 * id.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.content.Intent

class SerialNumberIntentFiller(
    private val serialNumber: String,
    private val apiCallId: Int
) : (Intent) -> Unit {
    override fun invoke(p1: Intent) {
        p1.putExtra("LIST_SERIAL_NUMBER_REQUEST", serialNumber)
        p1.putExtra("API_CALL_ID", apiCallId)
    }
}
