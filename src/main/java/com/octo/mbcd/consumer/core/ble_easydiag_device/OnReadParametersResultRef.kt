/*
 * HealthCheckOpenTask passes this to readParameters after opening a health check, so parameter
 * results reach the service.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.ParametersReadResult

/** Forwards to [EasyDiagConnectionService.onReadParametersResult]. */
internal class OnReadParametersResultRef(
    private val receiver: EasyDiagConnectionService,
) : (ParametersReadResult) -> Unit {
    override fun invoke(it: ParametersReadResult) {
        receiver.onReadParametersResult(it)
    }
}
