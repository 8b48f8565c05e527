package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.bluetooth.BluetoothDevice

/** Device callback that ignores its result. */
internal object IgnoreBoolDeviceCallback : (Boolean?, BluetoothDevice) -> Unit {
    /**
     * Both arguments are dropped; used where a scan callback is required but no reply is wanted.
     */
    override fun invoke(
        p1: Boolean?,
        p2: BluetoothDevice
    ) = Unit
}
