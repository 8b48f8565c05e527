package com.octo.mbcd.consumer.core.ble_easydiag_device

/**
 * Callback that forwards the keep-connection flag unchanged to dispatchKeepBle for this service.
 */
class KeepBleConnectionRefC(
    private val service: EasyDiagConnectionService
) : (Boolean) -> Unit {

    private fun keepBleConnection(keepConnection: Boolean) {
        service.keepBleConnection(keepConnection)
    }

    override fun invoke(p1: Boolean) {
        keepBleConnection(p1)
    }
}
