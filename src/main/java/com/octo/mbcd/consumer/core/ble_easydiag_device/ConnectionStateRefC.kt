package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.DeviceConnectionStatus

/**
 * Callback that forwards each device connection status change from the SDK to
 * dispatchConnectionState for this service.
 */
class ConnectionStateRefC(
    private val service: EasyDiagConnectionService
) : (DeviceConnectionStatus) -> Unit {
    private fun handleConnectionStateChanged(deviceConnectionStatus: DeviceConnectionStatus) {
        service.onConnectionStateChange(deviceConnectionStatus)
    }

    override fun invoke(p1: DeviceConnectionStatus) {
        handleConnectionStateChanged(p1)
    }
}
