package com.octo.mbcd.consumer.core.ble_easydiag_device

class KeepConnectionFlagListener(
    private val service: EasyDiagConnectionService
): (Boolean) -> Unit {
    /**
     * Same as KeepConnectionFlagHandler: forwards the flag to keepBleConnection.
     */
    override fun invoke(p1: Boolean) {
        service.keepBleConnection(p1)
    }
}
