/*
 * Handles the device's tool info: it records the serial number and then either checks the firmware
 * or reports that no update is needed.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.ToolInfo

class ToolInfoHandler(
    private val needUpdateFirmware: Boolean,
    private val service: EasyDiagConnectionService
): (ToolInfo) -> Unit {
    override fun invoke(p1: ToolInfo) {
        // The serial number is stored on the companion before either branch runs, so it is set
        // even when the firmware is not checked.
        EasyDiagConnectionService.serialNumber = p1.serialNumber
        if (needUpdateFirmware) {
            service.handleFirmwareStatus(
                p1.firmwareVersionFormatted, p1.firmwareStatus.toString()
            )
        } else {
            // When the firmware check is skipped, EASY_DIAG_NEED_UPDATE is reported as false.
            service.broadcastBoolean(
                "EASY_DIAG_NEED_UPDATE",
                false
            )
        }
    }
}
