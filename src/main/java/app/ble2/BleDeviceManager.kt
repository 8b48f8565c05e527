package app.ble2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper

import app.ble.Logger
import app.error.ConnectionException

import com.galradex.nebualasdk.Data.ConnectionStatus
import com.galradex.nebualasdk.Data.DeviceDescriptor
import com.galradex.nebualasdk.Data.ToolInfo

import java.io.IOException
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * The GATT link to the dongle. It connects, finds the dongle's transparent UART service (one
 * characteristic the app writes, one the dongle notifies), negotiates the MTU, writes frames cut
 * to the MTU and hands every notified chunk to the data listener. Link states reach
 * onConnectionStateChange as ConnectionStatus values (the BluetoothProfile.STATE_* numbers; Failed
 * when the link could not be set up). The link counts as connected only once notifications are on.
 */
@SuppressLint("MissingPermission")
class BleDeviceManager(
    private val context: Context,
    private val onConnectionStateChange: (Int) -> Unit
) {
    private val tag = "acmesdkBleDeviceManager"
    private val handler = Handler(Looper.getMainLooper())

    private var gatt: BluetoothGatt? = null
    private var lastDevice: BluetoothDevice? = null
    @Volatile private var writeCharacteristic: BluetoothGattCharacteristic? = null
    @Volatile private var linkState: Int = ConnectionStatus.Disconnected.state
    /**
     * Starts at the default payload, 23 - 3 = 20 bytes, until requestMtu gets an answer.
     */
    @Volatile private var mtu: Int = DEFAULT_MTU - ATT_HEADER_SIZE
    @Volatile private var dataListener: (List<Byte>) -> Unit = {}
    @Volatile private var connectListener: ((Boolean, BluetoothDevice) -> Unit)? = null
    @Volatile private var mtuReply: CountDownLatch? = null
    @Volatile private var writeStatus: Int = BluetoothGatt.GATT_SUCCESS
    private val writeAck = Semaphore(0)
    private var toolInfo: ToolInfo? = null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            Logger.debug(tag, "GATT state $newState, status $status")
            when {
                // A bad status means failure, with one exception: a drop while the link was
                // Connected or Disconnecting. That case goes to the disconnect branch, so a
                // connected link that drops with an error is reported Disconnected, not Failed.
                status != BluetoothGatt.GATT_SUCCESS && (newState != BluetoothProfile.STATE_DISCONNECTED ||
                    (linkState != ConnectionStatus.Connected.state && linkState != ConnectionStatus.Disconnecting.state)) ->
                    fail(gatt, "connection status $status")
                newState == BluetoothProfile.STATE_CONNECTED -> {
                    if (!gatt.discoverServices()) fail(gatt, "service discovery did not start")
                }
                newState == BluetoothProfile.STATE_DISCONNECTED -> {
                    writeCharacteristic = null
                    // A write still waiting for its acknowledgement ends now.
                    writeStatus = BluetoothGatt.GATT_FAILURE
                    writeAck.release()
                    // The link is gone: its client is released, so the next connect starts anew.
                    gatt.close()
                    // Only the current client is forgotten; a connect may already have replaced it
                    // with a new one.
                    if (this@BleDeviceManager.gatt == gatt) this@BleDeviceManager.gatt = null
                    setState(ConnectionStatus.Disconnected.state)
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(UART.ServiceUUID)
            val rx = service?.getCharacteristic(UART.RxCharacteristicUuid)
            val tx = service?.getCharacteristic(UART.TxCharacteristicUuid)
            val clientConfig = tx?.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
            if (status != BluetoothGatt.GATT_SUCCESS || rx == null || tx == null || clientConfig == null) {
                fail(gatt, "UART service not found")
            } else if (!gatt.setCharacteristicNotification(tx, true)) {
                fail(gatt, "notifications refused")
            } else {
                writeCharacteristic = rx
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                if (!gatt.writeDescriptor(clientConfig)) fail(gatt, "notifications could not be enabled")
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(gatt, "notifications could not be enabled, status $status")
            } else if (descriptor.uuid == CLIENT_CHARACTERISTIC_CONFIG) {
                // Only the client config descriptor completes the connect; other successful
                // descriptor writes change nothing.
                setState(ConnectionStatus.Connected.state)
                // The listener is cleared before it is called, so the connect timeout finds it
                // gone and does not also report false.
                connectListener?.let {
                    connectListener = null
                    it.invoke(true, gatt.device)
                }
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this@BleDeviceManager.mtu = mtu - ATT_HEADER_SIZE
            }
            // Counted down on failure too, so requestMtu does not wait out the timeout; mtu then
            // keeps its previous value.
            mtuReply?.countDown()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            writeStatus = status
            writeAck.release()
        }

        @Deprecated("Still called by the framework's three-argument form")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == UART.TxCharacteristicUuid) {
                dataListener.invoke(characteristic.value.toList())
            }
        }
    }

    private fun setState(state: Int) {
        linkState = state
        onConnectionStateChange.invoke(state)
    }

    private fun fail(gatt: BluetoothGatt, reason: String) {
        Logger.error(tag, "Link to ${gatt.device.address} failed: $reason")
        writeCharacteristic = null
        gatt.close()
        if (this.gatt == gatt) this.gatt = null
        setState(ConnectionStatus.Failed.state)
    }

    /**
     * closeGatt clears the characteristic without changing the state, so the state alone can still
     * read Connected.
     */
    fun isConnected(): Boolean = linkState == ConnectionStatus.Connected.state && writeCharacteristic != null

    /** Payload bytes that fit in one write (the ATT MTU less its 3-byte header). */
    fun getMtu(): Int = mtu

    /** Asks the dongle for the largest MTU and waits for its answer; returns the payload size. */
    fun requestMtu(): Int {
        val link = gatt ?: return mtu
        val reply = CountDownLatch(1)
        mtuReply = reply
        // If the request does not start, no answer will come, so it does not wait.
        if (link.requestMtu(MAX_MTU)) {
            reply.await(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
        return mtu
    }

    fun setDataListener(listener: (List<Byte>) -> Unit) {
        dataListener = listener
    }

    /** Writes the bytes in MTU-sized pieces, each waiting for the dongle's acknowledgement. */
    fun writeData(data: List<Byte>) {
        // mtu is read once, so all segments of one call share a size: 50 bytes at 20 go as 20, 20
        // and 10. Empty data writes nothing.
        for (segment in data.chunked(mtu)) {
            val link = gatt
            val characteristic = writeCharacteristic
            if (link == null || characteristic == null) throw ConnectionException()
            // Drops permits left by a late acknowledgement or by a disconnect, so this segment
            // waits for its own acknowledgement.
            writeAck.drainPermits()
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            characteristic.setValue(segment.toByteArray())
            if (!link.writeCharacteristic(characteristic)) throw IOException("Write refused by the GATT layer")
            // Each segment waits up to 5 s. A disconnect releases the permit early, with a failure
            // status.
            if (!writeAck.tryAcquire(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS)) throw IOException("Write not acknowledged")
            if (writeStatus != BluetoothGatt.GATT_SUCCESS) throw IOException("Write failed with status $writeStatus")
        }
    }

    fun getToolInfo(): ToolInfo? = toolInfo

    fun setToolInfo(info: ToolInfo) {
        toolInfo = info
    }

    fun connect(device: BluetoothDevice) {
        // Any earlier link is closed first and gets no Disconnected callback.
        closeGatt()
        lastDevice = device
        // Tool info and MTU belong to one link, so they are reset for the new one.
        toolInfo = null
        mtu = DEFAULT_MTU - ATT_HEADER_SIZE
        setState(ConnectionStatus.Connecting.state)
        // autoConnect is false: one direct attempt over LE, with the outcome arriving in
        // gattCallback.
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Connects and tells the listener true once the link is up, or false if it is not up within
     * the connect timeout (the attempt is then dropped).
     */
    fun connectWithTimeout(device: BluetoothDevice, listener: (Boolean, BluetoothDevice) -> Unit) {
        connectListener = listener
        connect(device)
        handler.postDelayed({
            // Acts only while this attempt's listener is still waiting. A success clears it, and a
            // later connectWithTimeout replaces it. The delayed check is never cancelled; it just
            // does nothing then.
            if (connectListener === listener) {
                connectListener = null
                closeGatt()
                setState(ConnectionStatus.Disconnected.state)
                listener.invoke(false, device)
            }
        }, CONNECT_TIMEOUT_MS)
    }

    /** Connects again to the last device; false when there was none. */
    fun reconnectLast(): Boolean {
        val device = lastDevice ?: return false
        connect(device)
        return true
    }

    /**
     * Disconnects a link that is up; the callback then reports Disconnected. A link that is not up
     * gets no callback from disconnect(), so it is closed and reported Disconnected here, unless it
     * is already down: a dropped link was reported when it dropped, and is reported only once.
     */
    fun disconnectGatt() {
        val link = gatt
        if (link == null || linkState != ConnectionStatus.Connected.state) {
            closeGatt()
            if (linkState != ConnectionStatus.Disconnected.state) setState(ConnectionStatus.Disconnected.state)
        } else {
            setState(ConnectionStatus.Disconnecting.state)
            link.disconnect()
        }
    }

    fun closeGatt() {
        writeCharacteristic = null
        gatt?.close()
        gatt = null
    }

    companion object {
        /** The dongle's transparent UART (Microchip RN4678): Tx notifies the app, Rx takes writes. */
        val UART = DeviceDescriptor(
            UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"),
            UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"),
            UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3")
        )
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        const val DEFAULT_MTU = 23
        const val MAX_MTU = 247
        const val ATT_HEADER_SIZE = 3
        private const val REPLY_TIMEOUT_MS = 5000L
        private const val CONNECT_TIMEOUT_MS = 10000L
    }
}
