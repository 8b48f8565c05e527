/*
 * Passes each parameters read result straight to EasyDiagConnectionService.onReadParametersResult,
 * as a function object that holds the service.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.ParametersReadResult

class ReadParametersResultRef(
    private val service: EasyDiagConnectionService
) : (ParametersReadResult) -> Unit {

    private fun handleParametersReadResult(result: ParametersReadResult) {
        service.onReadParametersResult(result)
    }

    override fun invoke(p1: ParametersReadResult) {
        handleParametersReadResult(p1)
    }
}
