package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.DeviceScanningStatus

/**
 * Callback that forwards each scanning status change from the SDK to dispatchScanningStatus for
 * this service.
 */
class ScanChangeRefC(
    private val service: EasyDiagConnectionService
) : (DeviceScanningStatus) -> Unit {

    private fun handleScanningChange(status: DeviceScanningStatus) {
        service.onScanStatusChange(status)
    }

    override fun invoke(p1: DeviceScanningStatus) {
        handleScanningChange(p1)
    }
}
