/*
 * Forwards an OBD2 pending-DTC read result from the SDK callback, unchanged, to the service's
 * onObd2PendingDtcsResult.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.OBD2ReadDTCsResult

class PendingDtcsAdapter(
    private val service: EasyDiagConnectionService
): (OBD2ReadDTCsResult) -> Unit {
    override fun invoke(p1: OBD2ReadDTCsResult) {
        service.onObd2PendingDtcsResult(p1)
    }
}
