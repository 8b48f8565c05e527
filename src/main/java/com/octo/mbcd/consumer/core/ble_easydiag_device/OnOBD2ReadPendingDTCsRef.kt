/*
 * Wraps the service's pending-DTC handler as a function type so it can be used as an SDK
 * completion handler.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.OBD2ReadDTCsResult

/** Forwards to [EasyDiagConnectionService.onObd2PendingDtcsResult]. */
internal class OnOBD2ReadPendingDTCsRef(
    private val receiver: EasyDiagConnectionService,
) : (OBD2ReadDTCsResult) -> Unit {
    override fun invoke(it: OBD2ReadDTCsResult) {
        receiver.onObd2PendingDtcsResult(it)
    }
}
