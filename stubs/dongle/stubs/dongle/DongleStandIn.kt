package stubs.dongle

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.concurrent.thread

/*
 * Stand-in for the EasyDiag OBD-II dongle (NC1701 firmware behind a Microchip RN4678 BLE UART),
 * for Robolectric tests. It stands at the Android Bluetooth boundary:
 *  - it advertises as "EZD" + its 8-digit serial, with manufacturer data 0x004C (what the app's
 *    scan filter asks for), to every scan running on Robolectric's ShadowBluetoothLeScanner, for
 *    as long as it is powered;
 *  - BluetoothDevice.connectGatt on its address reaches it through ShadowBluetoothDevice's
 *    connection interceptor: it offers the UART service (Tx notifies, Rx takes writes), accepts
 *    the connection a moment later on its own thread, caps the MTU and sits behind the app's
 *    BluetoothGattCallback as the GATT peer;
 *  - every frame the app writes is reassembled, its CRC checked, and answered with one framed
 *    reply computed from the dongle's own state (vehicle, DTCs, parameters, config file,
 *    firmware, keys). Robolectric's clock does not move by itself, so it answers every command:
 *    only the partition swap (19) ends in a reboot (a disconnect) instead of a reply.
 *
 * Framing: 80 len payload crcLo crcHi (A0|len>>8 for 256+ bytes), CRC-16/X-25 over header and
 * payload. A bad CRC is answered with NAK 7F cc 01.
 *
 * Contract with the diagnostics gateway stand-in (the helpers in the companion serve both):
 *  - key for 45 (config file / script): C5 + UTF-8 "EZD<serial>;" + the request text
 *    "<customerId>;<apiKey>;<VIN>;<scanned serial>;;;;;0";
 *  - key for 14 (firmware): 94 + UTF-8 "EZD<serial>;<customerId>;<16 hex nonce>"; the unlock code
 *    for 15 is [unlockCodeFor] of that key;
 *  - firmware image: [firmwareImage]; the first block starts with the new version's major and
 *    minor bytes; 17 carries the header's key (3) and CRC (X-25 of all blocks, high byte first);
 *  - script (4B 01 script): records [len][command payload]; reply CB 01 then [len][reply payload]
 *    for each record ([script], [scriptReplies]);
 *  - config file verify (40 09): C0 09 + X-25 of header+body (high byte first) + the 11-byte header.
 */
class DongleStandIn(
    val serial: String = "12345678",
    val address: String = "00:1E:C0:12:34:56"
) {
    val name = "EZD$serial"

    // Vehicle
    @Volatile var ignitionOn = true
    @Volatile var stationary = true
    @Volatile var vin: String? = "WDD2050041R123456"
    val presentDtcs = mutableListOf(0x0123)
    val pendingDtcs = mutableListOf(0x0300, 0x0171)
    val historicDtcs = mutableListOf(0x0420)
    /** PID -> (raw value, timeout ms). */
    val parameters = linkedMapOf(
        0x0005 to (0L to 100),      // vehicle speed, km/h
        0x000C to (3200L to 100),   // engine speed, 1/4 rpm
        0x002F to (62L to 150),     // fuel level, %
        0x0031 to (48211L to 200),  // distance, km
        0x0042 to (14200L to 100)   // battery, mV
    )

    // Firmware: version, active partition, status (00 OK, 01 ready to flash, 55/AA programming)
    @Volatile var firmwareMajor = 3
    @Volatile var firmwareMinor = 7
    @Volatile var activePartition = 1
    @Volatile var firmwareStatus = 0x00
    private var firmwareKey: ByteArray? = null
    private val flashedBlocks = ByteArrayOutputStream()
    private var pendingVersion: Pair<Int, Int>? = null

    // Config file: 0 error, 1 generic (default), 2 downloaded, 3 downloaded + NFX
    @Volatile var configStatus = 1
    var configHeader: ByteArray? = null
        private set
    var configBody: ByteArray? = null
        private set
    var lastConfigKey: ByteArray? = null
        private set

    // Faults the tests can ask for
    @Volatile var corruptNextReply = false
    @Volatile var crashOnNextCommand = false
    @Volatile var acceptConnections = true
    @Volatile var connectDelayMs = 100L

    /** Every command payload received, in order. */
    val received: MutableList<ByteArray> = java.util.Collections.synchronizedList(mutableListOf())
    @Volatile var rejectedFrames = 0
        private set

    private var crashed = false
    private var segmentSize = 20
    private val maxMtu = 185
    private val links = mutableListOf<BluetoothGatt>()
    lateinit var device: BluetoothDevice
        private set

    /**
     * Switches the phone's Bluetooth on (BLE feature, adapter on), powers the dongle up at its
     * address and puts its advertisement on air.
     */
    fun install(context: Context): DongleStandIn {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
        advertise(context.applicationContext, shadowOf(adapter.bluetoothLeScanner))
        return this
    }

    /**
     * Puts the advertisement on air every [ADVERTISING_INTERVAL_MS] for as long as the dongle is
     * powered (the test's application lives): each scan then running whose filters match hears
     * it, on the main thread as Android delivers scan results.
     */
    private fun advertise(app: Context, scanner: ShadowBluetoothLeScanner) {
        // Every delivery reuses this one result, so its RSSI stays -58 and its timestamp stays the
        // moment of install. Android instead gives each received advertisement its own RSSI and a
        // fresh timestamp on the elapsed-realtime clock, where this one is taken from
        // System.nanoTime.
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -58, System.nanoTime())
        val main = Handler(Looper.getMainLooper())
        val powered = { RuntimeEnvironment.application === app }
        thread(isDaemon = true, name = "dongle-$serial-advertising") {
            while (powered()) {
                main.post {
                    if (powered()) for (scan in ArrayList(scanner.activeScans)) {
                        // A scan started with an empty filter list hears nothing here, because
                        // any() over no filters is false. Android treats an empty list like null
                        // and reports every advertisement to such a scan.
                        if (scan.scanFilters()?.any { it.matches(result) } != false) {
                            scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                        }
                    }
                }
                Thread.sleep(ADVERTISING_INTERVAL_MS)
            }
        }
    }

    private fun advertisement(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x02, 0x01, 0x06))                                   // flags
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        out.write(nameBytes.size + 1); out.write(0x09); out.write(nameBytes)       // complete local name
        out.write(byteArrayOf(0x05, 0xFF.toByte(), 0x4C, 0x00, 0x17, 0x01))       // manufacturer 0x004C
        return out.toByteArray()
    }

    // region GATT peer
    private val uartService = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455")
    private val txUuid = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616")
    private val rxUuid = UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3")
    private val clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    private fun accept(gatt: BluetoothGatt) {
        val service = BluetoothGattService(uartService, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val tx = BluetoothGattCharacteristic(txUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        tx.addDescriptor(BluetoothGattDescriptor(clientConfigUuid, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
        val rx = BluetoothGattCharacteristic(rxUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(tx)
        shadow.setGattCallback(Peer(shadow.gattCallback, gatt, tx))
        if (acceptConnections) {
            thread(isDaemon = true, name = "dongle-$serial") {
                Thread.sleep(connectDelayMs)
                synchronized(this) { links.add(gatt) }
                shadow.notifyConnection(address)
            }
        }
    }

    /** Sits between Robolectric's BluetoothGatt and the app's callback, as the remote device. */
    private inner class Peer(
        private val app: BluetoothGattCallback,
        private val gatt: BluetoothGatt,
        private val tx: BluetoothGattCharacteristic
    ) : BluetoothGattCallback() {
        private val incoming = ByteArrayOutputStream()

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) synchronized(this@DongleStandIn) { links.remove(gatt) }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorWrite(gatt, descriptor, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
            app.onMtuChanged(gatt, minOf(mtu, maxMtu), status)

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val bytes = characteristic.value?.copyOf() ?: ByteArray(0)
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (characteristic.uuid == rxUuid) synchronized(this@DongleStandIn) { receive(bytes) }
        }

        /** Collects written bytes into frames and answers each complete one. */
        private fun receive(bytes: ByteArray) {
            incoming.write(bytes)
            while (true) {
                var buffer = incoming.toByteArray()
                val start = buffer.indexOfFirst { (it.toInt() and 0xC0) == 0x80 }
                if (start < 0) { incoming.reset(); return }
                buffer = buffer.copyOfRange(start, buffer.size)
                if (buffer.size < 2) { keep(buffer); return }
                val length = ((buffer[0].toInt() and 0x1F) shl 8) or (buffer[1].toInt() and 0xFF)
                if (buffer.size < length + 4) { keep(buffer); return }
                keep(buffer.copyOfRange(length + 4, buffer.size))
                val frame = buffer.copyOfRange(0, length + 4)
                val payload = frame.copyOfRange(2, 2 + length)
                val crc = crc16X25(frame, 0, 2 + length)
                val sent = (frame[2 + length].toInt() and 0xFF) or ((frame[3 + length].toInt() and 0xFF) shl 8)
                val reply = if (crc != sent) {
                    rejectedFrames++
                    nak(payload.firstOrNull()?.toInt()?.and(0xFF) ?: 0, NAK_CRC_ERROR)
                } else {
                    received.add(payload)
                    handle(payload)
                }
                if (reply != null) send(reply)
                if (rebootPending) reboot()
            }
        }

        private fun keep(rest: ByteArray) {
            incoming.reset()
            incoming.write(rest)
        }

        private fun send(payload: ByteArray) {
            val frame = frame(payload)
            if (corruptNextReply) {
                corruptNextReply = false
                frame[frame.size - 1] = (frame[frame.size - 1].toInt() xor 0x5A).toByte()
            }
            for (start in frame.indices step segmentSize) {
                val chunk = frame.copyOfRange(start, minOf(frame.size, start + segmentSize))
                tx.setValue(chunk)
                if (Build.VERSION.SDK_INT >= 33) app.onCharacteristicChanged(gatt, tx, chunk)
                else app.onCharacteristicChanged(gatt, tx)
            }
        }
    }

    private var rebootPending = false

    /** The dongle restarts on its new partition: every link drops, new connections are accepted. */
    private fun reboot() {
        rebootPending = false
        for (link in links.toList()) shadowOf(link).notifyDisconnection(address)
        links.clear()
        crashed = false
        segmentSize = 20
    }
    // endregion

    // region Commands
    private fun handle(p: ByteArray): ByteArray? {
        val cmd = p[0].toInt() and 0xFF
        if (crashOnNextCommand && cmd != 0x4C) {
            crashOnNextCommand = false
            crashed = true
        }
        if (crashed && cmd != 0x4C) return nak(cmd, NAK_DEVICE_IN_ERROR_MODE)
        val sub = if (p.size > 1) p[1].toInt() and 0xFF else -1
        return when (cmd) {
            0x18 -> toolInfo()
            0x4D -> {
                if (p.size >= 4) segmentSize = maxOf(1, p[2].toInt() and 0xFF)
                byteArrayOf(0xCD.toByte(), 0x01)
            }
            0x41 -> readPid(sub, p)
            0x42 -> when {
                sub != 0x01 && sub != 0x00 -> nak(cmd, NAK_UNIMPLEMENTED_COMMAND)
                !ignitionOn -> nak(cmd, NAK_IGNITION_OFF)
                vin == null -> nak(cmd, NAK_VIN_NOT_PRESENT)
                else -> byteArrayOf(0xC2.toByte()) + vin!!.toByteArray(Charsets.US_ASCII)
            }
            0x46 -> {
                val list = when (sub) { 0x04 -> presentDtcs; 0x05 -> pendingDtcs; 0x07 -> historicDtcs; else -> null }
                when {
                    list == null -> nak(cmd, NAK_UNIMPLEMENTED_COMMAND)
                    !ignitionOn -> nak(cmd, NAK_IGNITION_OFF)
                    else -> {
                        val codes = list.take(127)
                        val out = ByteArrayOutputStream()
                        out.write(0xC6); out.write(codes.size)
                        codes.forEach { out.write(it shr 8); out.write(it and 0xFF) }
                        out.toByteArray()
                    }
                }
            }
            0x40 -> configFile(sub, p)
            0x45 -> {
                val request = String(p, 1, p.size - 1, Charsets.UTF_8)
                if (request.split(';').size < 4) nak(cmd, NAK_ERROR_IN_PARAMETER)
                else {
                    val key = "$name;$request".toByteArray(Charsets.UTF_8)
                    lastConfigKey = key
                    byteArrayOf(0xC5.toByte()) + key
                }
            }
            0x4B -> if (sub != 0x01) nak(cmd, NAK_UNIMPLEMENTED_COMMAND) else runScript(p.copyOfRange(2, p.size))
            0x14 -> {
                val fields = String(p, 1, p.size - 1, Charsets.UTF_8).split(';')
                if (fields.size != 2 || fields.any { it.isBlank() }) nak(cmd, NAK_ERROR_IN_PARAMETER)
                else {
                    val nonce = ByteArray(8).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02X".format(it) }
                    val key = "$name;${fields[0]};$nonce".toByteArray(Charsets.UTF_8)
                    firmwareKey = key
                    byteArrayOf(0x94.toByte()) + key
                }
            }
            0x15 -> {
                val key = firmwareKey
                when {
                    key == null -> nak(cmd, NAK_DEVICE_NOT_ENABLED)
                    !p.copyOfRange(1, p.size).contentEquals(unlockCodeFor(key)) -> nak(cmd, NAK_INCORRECT_ENABLING_KEY)
                    else -> {
                        flashedBlocks.reset()
                        firmwareStatus = if (activePartition == 1) 0xAA else 0x55
                        byteArrayOf(0x95.toByte(), 0x00)
                    }
                }
            }
            0x16 -> if (!programmingOpen()) nak(cmd, NAK_PROGRAMMING_NOT_OPEN) else {
                flashedBlocks.write(p, 1, p.size - 1)
                byteArrayOf(0x96.toByte(), 0x00)
            }
            0x17 -> closeProgramming(p)
            0x19 -> if (firmwareStatus != 0x01) nak(cmd, NAK_PROGRAMMING_NOT_OPEN) else {
                activePartition = if (activePartition == 1) 2 else 1
                pendingVersion?.let { firmwareMajor = it.first; firmwareMinor = it.second }
                pendingVersion = null
                firmwareStatus = 0x00
                firmwareKey = null
                rebootPending = true
                null
            }
            0x4C -> {
                crashed = false
                byteArrayOf(0xCC.toByte(), 0x00)
            }
            else -> nak(cmd, NAK_UNIMPLEMENTED_COMMAND)
        }
    }

    private fun programmingOpen() = firmwareStatus == 0x55 || firmwareStatus == 0xAA

    private fun toolInfo(): ByteArray {
        val digits = serial.padStart(8, '0').takeLast(8)
        val bcd = (0 until 4).map { ((digits[2 * it] - '0') shl 4 or (digits[2 * it + 1] - '0')).toByte() }
        return byteArrayOf(0x98.toByte(), 0x08, firmwareStatus.toByte(), firmwareMajor.toByte(), firmwareMinor.toByte(),
            activePartition.toByte(), 0x00, 'E'.code.toByte()) + bcd.toByteArray()
    }

    private fun readPid(sub: Int, p: ByteArray): ByteArray = when (sub) {
        0x01 -> if (configStatus == 0) nak(0x41, NAK_CONFIG_FILE_MISSING) else {
            val out = ByteArrayOutputStream()
            out.write(0xC1); out.write(0x01)
            parameters.forEach { (pid, entry) -> writeShort(out, pid); writeShort(out, entry.second) }
            out.toByteArray()
        }
        0x02 -> if (configStatus == 0) nak(0x41, NAK_CONFIG_FILE_MISSING) else {
            val count = if (p.size > 2) p[2].toInt() and 0xFF else 0
            val out = ByteArrayOutputStream()
            out.write(0xC1); out.write(0x02); out.write(count)
            for (i in 0 until count) {
                val at = 3 + 2 * i
                if (at + 1 >= p.size) break
                val pid = ((p[at].toInt() and 0xFF) shl 8) or (p[at + 1].toInt() and 0xFF)
                val entry = parameters[pid]
                val (value, error) = when {
                    entry == null -> 0L to PARAM_NOT_IN_CONFIG_FILE
                    !ignitionOn -> 0L to PARAM_IGNITION_OFF
                    pid == 0x0005 -> (if (stationary) 0L else entry.first.coerceAtLeast(30L)) to 0
                    else -> entry.first to 0
                }
                writeShort(out, pid)
                for (shift in intArrayOf(24, 16, 8, 0)) out.write(((value shr shift) and 0xFF).toInt())
                out.write(error)
            }
            out.toByteArray()
        }
        0x03 -> byteArrayOf(0xC1.toByte(), if (ignitionOn) 0x02 else 0x01)
        0x04 -> byteArrayOf(0xC1.toByte(), if (stationary) 0x02 else 0x01)
        else -> nak(0x41, NAK_UNIMPLEMENTED_COMMAND)
    }

    private fun configFile(sub: Int, p: ByteArray): ByteArray {
        val ack = byteArrayOf(0xC0.toByte(), sub.toByte())
        return when (sub) {
            0x01 -> { configHeader = p.copyOfRange(2, p.size); configBody = null; ack }
            0x02 -> if (configHeader == null) nak(0x40, NAK_ERROR_IN_PARAMETER) else {
                configBody = p.copyOfRange(2, p.size)
                configStatus = 2
                ack
            }
            0x07 -> { configHeader = null; configBody = null; configStatus = 1; ack }
            0x09 -> {
                val header = configHeader
                val body = configBody
                if (header == null || body == null) nak(0x40, NAK_CONFIG_FILE_MISSING)
                else {
                    val all = header + body
                    val crc = crc16X25(all, 0, all.size)
                    ack + byteArrayOf((crc shr 8).toByte(), crc.toByte()) + header
                }
            }
            0x0A -> ack + byteArrayOf(configStatus.toByte())
            0x0B -> if (configStatus < 2) nak(0x40, NAK_CONFIG_FILE_MISSING) else { configStatus = 3; ack }
            else -> nak(0x40, NAK_UNIMPLEMENTED_COMMAND)
        }
    }

    private fun runScript(script: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0xCB); out.write(0x01)
        var at = 0
        while (at < script.size) {
            val length = script[at].toInt() and 0xFF
            if (length == 0 || at + 1 + length > script.size) return nak(0x4B, NAK_ERROR_IN_PARAMETER)
            val command = script.copyOfRange(at + 1, at + 1 + length)
            val reply = if ((command[0].toInt() and 0xFF) in setOf(0x4B, 0x19, 0x14, 0x15, 0x16, 0x17)) nak(command[0].toInt() and 0xFF, NAK_INVALID_PRECONDITIONS)
            else handle(command) ?: byteArrayOf()
            out.write(minOf(reply.size, 255)); out.write(reply, 0, minOf(reply.size, 255))
            at += 1 + length
        }
        return out.toByteArray()
    }

    private fun closeProgramming(p: ByteArray): ByteArray {
        if (p.size == 1) {
            // Rescue: a session left open (or a flash left unswapped) is abandoned.
            if (programmingOpen() || firmwareStatus == 0x01) {
                firmwareStatus = 0x00
                flashedBlocks.reset()
                pendingVersion = null
            }
            return byteArrayOf(0x97.toByte(), 0x00)
        }
        if (!programmingOpen() || p.size < 6) return nak(0x17, NAK_PROGRAMMING_NOT_OPEN)
        val image = flashedBlocks.toByteArray()
        val crc = crc16X25(image, 0, image.size)
        val expected = ((p[4].toInt() and 0xFF) shl 8) or (p[5].toInt() and 0xFF)
        return if (image.size < 2 || crc != expected) {
            firmwareStatus = 0x00
            flashedBlocks.reset()
            nak(0x17, NAK_CRC_FLASH_ERROR)
        } else {
            pendingVersion = (image[0].toInt() and 0xFF) to (image[1].toInt() and 0xFF)
            firmwareStatus = 0x01
            byteArrayOf(0x97.toByte(), 0x00)
        }
    }

    private fun writeShort(out: ByteArrayOutputStream, value: Int) {
        out.write((value shr 8) and 0xFF); out.write(value and 0xFF)
    }
    // endregion

    companion object {
        const val ADVERTISING_INTERVAL_MS = 100L
        const val NAK_CRC_ERROR = 1
        const val NAK_UNIMPLEMENTED_COMMAND = 4
        const val NAK_INCORRECT_ENABLING_KEY = 6
        const val NAK_DEVICE_NOT_ENABLED = 7
        const val NAK_CRC_FLASH_ERROR = 48
        const val NAK_PROGRAMMING_NOT_OPEN = 49
        const val NAK_CONFIG_FILE_MISSING = 103
        const val NAK_IGNITION_OFF = 104
        const val NAK_VIN_NOT_PRESENT = 105
        const val NAK_INVALID_PRECONDITIONS = 107
        const val NAK_DEVICE_IN_ERROR_MODE = 110
        const val NAK_ERROR_IN_PARAMETER = 112
        const val PARAM_NOT_IN_CONFIG_FILE = 2
        const val PARAM_IGNITION_OFF = 14

        private val unlockSecret = "nc1701-programming".toByteArray(Charsets.US_ASCII)

        fun nak(command: Int, code: Int) = byteArrayOf(0x7F, command.toByte(), code.toByte())

        /** CRC-16/X-25: reflected 0x8408, initial 0xFFFF, final complement. */
        fun crc16X25(data: ByteArray, from: Int, length: Int): Int {
            var crc = 0xFFFF
            for (i in from until from + length) {
                crc = crc xor (data[i].toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1 }
            }
            return crc.inv() and 0xFFFF
        }

        /** One frame around a payload: header, payload, CRC low byte first. */
        fun frame(payload: ByteArray): ByteArray {
            val header = if (payload.size < 256) byteArrayOf(0x80.toByte(), payload.size.toByte())
            else byteArrayOf((0xA0 or ((payload.size shr 8) and 0x1F)).toByte(), payload.size.toByte())
            val body = header + payload
            val crc = crc16X25(body, 0, body.size)
            return body + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        }

        /** The unlock code (for command 15) that belongs to a firmware key the dongle sent. */
        fun unlockCodeFor(key: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(unlockSecret + key).copyOf(8)

        /**
         * A firmware image: the 14-byte header (file version, major, minor, key(3), CRC(2), total
         * blocks(2), record size(2), transmitted blocks(2), numbers high byte first) and its blocks.
         */
        fun firmwareImage(major: Int, minor: Int, blocks: Int = 4, recordSize: Int = 128): ByteArray {
            val data = ByteArray(blocks * recordSize) { (it * 31 + 7).toByte() }
            data[0] = major.toByte()
            data[1] = minor.toByte()
            val crc = crc16X25(data, 0, data.size)
            val header = byteArrayOf(1, major.toByte(), minor.toByte(), 0x4E, 0x43, 0x17,
                (crc shr 8).toByte(), crc.toByte(),
                (blocks shr 8).toByte(), blocks.toByte(),
                (recordSize shr 8).toByte(), recordSize.toByte(),
                (blocks shr 8).toByte(), blocks.toByte())
            return header + data
        }

        /** A script for 4B 01: each command as [len][payload]. */
        fun script(vararg commands: ByteArray): ByteArray =
            commands.fold(ByteArray(0)) { acc, c -> acc + byteArrayOf(c.size.toByte()) + c }

        /** The per-command replies inside a 4B reply (CB 01 [len][reply]...). */
        fun scriptReplies(reply: ByteArray): List<ByteArray> {
            val replies = mutableListOf<ByteArray>()
            var at = 2
            while (at < reply.size) {
                val length = reply[at].toInt() and 0xFF
                replies.add(reply.copyOfRange(at + 1, minOf(reply.size, at + 1 + length)))
                at += 1 + length
            }
            return replies
        }
    }
}
