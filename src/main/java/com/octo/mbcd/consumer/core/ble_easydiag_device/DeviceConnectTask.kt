package com.octo.mbcd.consumer.core.ble_easydiag_device

import ble.NebulaApi

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.nebulaSdk

/**
 * Checks the device firmware via [NebulaApi.checkFirmware].
 */
internal class DeviceConnectTask(
    private val serialNumber: String,
    private val service: EasyDiagConnectionService,
) : () -> Unit {
    /**
     * Nothing happens without an SDK; the result arrives in the firmware callback.
     */
    override fun invoke() {
        nebulaSdk?.checkFirmware(serialNumber, FirmwareCheckCallback(service))
    }
}
