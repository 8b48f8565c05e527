/*
 * Wraps a service method as a plain function type so it can be passed as the SDK completion
 * handler for DTC script results.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCsResult

/** Forwards to [EasyDiagConnectionService.onExecuteDtcsResult]. */
internal class ExecuteDTCsResultRef(
    private val receiver: EasyDiagConnectionService,
) : (ScriptDTCsResult) -> Unit {
    override fun invoke(it: ScriptDTCsResult) {
        receiver.onExecuteDtcsResult(it)
    }
}
