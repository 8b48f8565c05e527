package ble

import com.galradex.nebualasdk.Data.NebulaDevice

/**
 * Scan and connection events of EasyDiagConnectionService, relayed by the activity that hosts the
 * pairing screen from the service's broadcasts.
 */
interface DeviceScanListener {
    /**
     * errorMessage may be null; the relay passes the broadcast's extra as it comes.
     */
    fun onError(errorMessage: String?)

    fun onConnected(
        device: NebulaDevice?,
        nc1701SerialNumber: String?,
        firmwareVersion: String?,
        connectionMessage: String?,
    )

    fun onIdleTimeout(s: String?)

    fun onDisconnected(s: String?)

    /**
     * Never null: the relay sends "" when the found device carries no name.
     */
    fun onDeviceFound(deviceString: String)
}
