/*
 * Wraps service.keepBleConnection as a (Boolean) -> Unit so it can be passed wherever a callback
 * object is expected.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

/**
 * Forwards to [EasyDiagConnectionService.keepBleConnection], like [KeepBleConnectionRef].
 */
internal class KeepBleConnectionCallback(
    private val receiver: EasyDiagConnectionService,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        receiver.keepBleConnection(it)
    }
}
