package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.bluetooth.BluetoothDevice

/** Device callback that ignores its result. */
internal object NoOpBoolDeviceCallback : (Boolean?, BluetoothDevice) -> Unit {
    /**
     * Both arguments are dropped, so passing this where a scan result is expected stops any
     * follow-up work for that device.
     */
    override fun invoke(
        p1: Boolean?,
        p2: BluetoothDevice
    ) = Unit
}
