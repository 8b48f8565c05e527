/*
 * ReadDTCsTask uses this as the completion handler of readOBD2DTCs, which routes each DTC result
 * to the service.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.OBD2ReadDTCsResult

/** Forwards to [EasyDiagConnectionService.onObd2ReadDtcsResult]. */
internal class OnOBD2ReadDTCsRef(
    private val receiver: EasyDiagConnectionService,
) : (OBD2ReadDTCsResult) -> Unit {
    override fun invoke(it: OBD2ReadDTCsResult) {
        receiver.onObd2ReadDtcsResult(it)
    }
}
