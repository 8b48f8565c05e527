/*
 * Handles each result of a device search and drives a countdown over a list of address/serial
 * pairs shared through Ref holders. totalJobs counts the probes still open. A match sets it to
 * zero and reports a NebulaDevice to the service. Otherwise the next address, taken from the end
 * of the list toward the start, is searched using the same callback held in scanCallback.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager

import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
import com.galradex.nebualasdk.Data.NebulaDevice

import kotlin.jvm.internal.Ref

import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService.Companion.deviceApi

/** Probes the listed addresses one by one until a found device matches or none are left. */
internal class ScanDeviceCallback(
    private val totalJobs: Ref.IntRef,
    private val serialNumbers: List<Pair<String, SerialNumberModel>>,
    private val service: EasyDiagConnectionService,
    private val bluetoothManager: BluetoothManager,
    private val scanCallback: Ref.ObjectRef<((Boolean?, BluetoothDevice) -> Unit)?>,
) : (Boolean?, BluetoothDevice) -> Unit {
    override fun invoke(
        p1: Boolean?,
        p2: BluetoothDevice,
    ) {
        // Zero or less means a match has already been reported or the list is used up, so any late
        // results are ignored.
        if (totalJobs.element <= 0) return
        if (p1 == true) {
            // Matching compares the device's Bluetooth address with the first element of each
            // pair.
            val matched = serialNumbers.find { it.first == p2.address }
            if (matched != null) {
                totalJobs.element = 0
                service.onDeviceDiscovered(
                    NebulaDevice(p2, "EZD${matched.second.scannedSerialNumber}"),
                )
            }
        }
        // This fires on the last open probe. After a match, totalJobs is already 0 here, so no
        // timeout is broadcast.
        if (totalJobs.element == 1) {
            service.broadcastStatus(
                "EASY_DIAG_DEVICE_TIME_OUT",
                null,
                "ScanningStatus.IdleTimedOut",
            )
        }
        // For example, with totalJobs at 3, this result drops it to 2 and searches
        // serialNumbers[1]. The next drops it to 1 and searches serialNumbers[0], and the one
        // after broadcasts the timeout and drops it to 0.
        totalJobs.element--
        if (totalJobs.element > 0) {
            val device =
                bluetoothManager.adapter
                    .getRemoteDevice(serialNumbers[totalJobs.element - 1].first)
            scanCallback.element?.let { deviceApi?.searchDevice(device, it) }
        }
    }
}
