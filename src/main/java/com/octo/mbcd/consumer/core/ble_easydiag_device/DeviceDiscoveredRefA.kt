/*
 * Forwards each discovered device to EasyDiagConnectionService.onDeviceDiscovered, acting as a
 * function object that holds the service.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import com.galradex.nebualasdk.Data.NebulaDevice

class DeviceDiscoveredRefA(
    private val service: EasyDiagConnectionService
) : (NebulaDevice) -> Unit {

    private fun handleDeviceDiscovered(device: NebulaDevice) {
        service.onDeviceDiscovered(device)
    }

    override fun invoke(p1: NebulaDevice) {
        handleDeviceDiscovered(p1)
    }
}
