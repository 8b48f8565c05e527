package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.OBD2ReadDTCsResult

/** Forwards to [EasyDiagConnectionService.onOBD2ReadPendingDTCsResult]. */
internal class OnOBD2ReadPendingDTCsRef(
    private val receiver: EasyDiagConnectionService,
) : (OBD2ReadDTCsResult) -> Unit {
    /**
     * Holds the service reference so pending DTC results reach the service's handler.
     */
    override fun invoke(it: OBD2ReadDTCsResult) {
        receiver.onOBD2ReadPendingDTCsResult(it)
    }
}
