/*
 * Forwards a VIN read result from the SDK callback, unchanged, to the service's onReadVinResult.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.SDKResults.VINReadResult

class VinReadHandler(
    private val service: EasyDiagConnectionService
) : (VINReadResult) -> Unit {
    override fun invoke(p1: VINReadResult) {
        service.onReadVinResult(p1)
    }
}
