/*
 * Forwards each config-file install progress step from the SDK callback, unchanged, to the
 * service's onInstallConfigStep.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.Values.InstallConfigFileProgressEnum

class DownloadProgressAdapter(
    private val service: EasyDiagConnectionService
): (InstallConfigFileProgressEnum) -> Unit {
    override fun invoke(p1: InstallConfigFileProgressEnum) {
        service.onInstallConfigStep(p1)
    }
}
