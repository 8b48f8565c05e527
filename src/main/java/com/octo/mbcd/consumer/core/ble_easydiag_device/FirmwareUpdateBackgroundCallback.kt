/*
 * Closes a background firmware update. A success records that the config file needs a reset, and a
 * failure is only logged. In both cases the background read timer restarts if enabled, the next
 * disconnection is marked to be ignored and a BLE scan begins.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import app.ble.Logger

import app.datetime.ConsumerPreferences

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.backgroundReadEnabled
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.backgroundReadTimer
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.ignoreNextDisconnection

internal class FirmwareUpdateBackgroundCallback(
    private val service: EasyDiagConnectionService,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            Logger.info(service.getTag(), "Firmware correctly updated in background")
            ConsumerPreferences(service).setNeedConfigFileReset(true)
        } else {
            Logger.error(service.getTag(), "Firmware update failed in background")
        }
        if (backgroundReadEnabled) {
            backgroundReadTimer?.start()
        }
        // This is set in both outcomes and before scanBle, so the flag is already in place when
        // the rescan runs.
        ignoreNextDisconnection = true
        service.scanBle()
    }
}
