/*
 * FirmwareCheckCallback passes this adapter to invokeWithFlag before it starts a background
 * firmware update.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

/** Forwards to [EasyDiagConnectionService.keepBleConnection]. */
internal class KeepBleConnectionRef(
    private val receiver: EasyDiagConnectionService,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        receiver.keepBleConnection(it)
    }
}
