/*
 * Starts a firmware check for the stored serial number, handing the result to a
 * FirmwareCheckCallback tied to the service; if the shared deviceApi is null, nothing happens.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import app.ble.DeviceApi

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.deviceApi

/**
 * Checks the device firmware via [DeviceApi.isLatestFirmware].
 */
internal class DeviceConnectTask(
    private val serialNumber: String,
    private val service: EasyDiagConnectionService,
) : () -> Unit {
    override fun invoke() {
        deviceApi?.isLatestFirmware(serialNumber, FirmwareCheckCallback(service))
    }
}
