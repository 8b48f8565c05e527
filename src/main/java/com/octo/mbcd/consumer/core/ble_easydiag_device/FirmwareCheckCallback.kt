/*
 * Acts on the firmware check result. Outdated firmware pauses background reading and starts a
 * background update whose completion goes to FirmwareUpdateBackgroundCallback. Current firmware
 * moves on to either erasing the config file or reading ignition, depending on a stored
 * preference.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import app.ble.Logger

import app.datetime.ConsumerPreferences

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.backgroundReadEnabled
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.backgroundReadTimer
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.deviceApi

internal class FirmwareCheckCallback(
    private val service: EasyDiagConnectionService,
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        if (!result) {
            if (backgroundReadEnabled) {
                // The timer is paused only while background reading is enabled;
                // FirmwareUpdateBackgroundCallback restarts it under the same condition once the
                // update finishes, whether or not it succeeded.
                backgroundReadTimer?.cancel()
            }
            service.invokeWithFlag(
                true,
                KeepBleConnectionRef(service),
            )
            Logger.info(service.getTag(), "Update firmware in background")
            deviceApi?.updateFirmware(
                NoOpFirmwareProgressCallback,
                FirmwareUpdateBackgroundCallback(service),
            )
        } else {
            // FirmwareUpdateBackgroundCallback sets this flag after a successful update, so a
            // check that follows such an update takes the erase branch for as long as the flag
            // stays set.
            if (ConsumerPreferences(service).isNeedConfigFileReset()) {
                service.requestEraseConfigFile()
            } else {
                service.requestReadIgnition()
            }
        }
    }
}
