/*
 * Stores the device serial number from the tool info in the shared companion field, then starts
 * the firmware check with the formatted firmware version.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.ToolInfo

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.serialNumber

internal class ToolInfoCallback(
    private val service: EasyDiagConnectionService,
) : (ToolInfo) -> Unit {
    override fun invoke(result: ToolInfo) {
        serialNumber = result.serialNumber
        service.startFirmwareCheck(result.firmwareVersionFormatted)
    }
}
