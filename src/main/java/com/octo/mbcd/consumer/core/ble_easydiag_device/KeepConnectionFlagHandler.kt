/*
 * Passes a boolean from a callback, unchanged, to the service's keepBleConnection.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

class KeepConnectionFlagHandler(
    private val service: EasyDiagConnectionService
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        service.keepBleConnection(p1)
    }
}
