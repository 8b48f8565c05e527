/*
 * Passes each ignition read status result straight to
 * EasyDiagConnectionService.onIgnitionReadResult, as a function object that holds the service.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.IgnitionReadStatusResult

class IgnitionReadStatusRef(
    private val service: EasyDiagConnectionService
) : (IgnitionReadStatusResult) -> Unit {

    private fun handleIgnitionReadStatus(result: IgnitionReadStatusResult) {
        service.onIgnitionReadResult(result)
    }

    override fun invoke(p1: IgnitionReadStatusResult) {
        handleIgnitionReadStatus(p1)
    }
}
