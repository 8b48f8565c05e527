package app.ble2

import android.os.SystemClock
import app.ble.HexUtils
import app.ble.Logger
import app.error.CrcException as ResponseChecksumException
import app.obd.DeviceManager
import com.galradex.nebualasdk.Data.Values.NAKCode
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread

class CommManager {
    private val tag = "acmesdkCommManager"
    private val crc = CrcCalculator()
    private val segmentDelayMs = 250
    private val minPacketSize = 5
    private val headerSize = 2
    private val trailerSize = 2
    private val wakeIndex = 2
    private var wakeRetrying = false

    /**
     * Frame layout: two header bytes, the command, then two CRC bytes computed over the header and
     * command together.
     */
    private fun buildPacket(command: List<Byte>): List<Byte> {
        val data: MutableList<Byte> = ArrayList()
        val commandSize = command.size
        when {
            // Short form: header 0x80 followed by the length in one byte.
            command.size < 256 -> {
                data.add(0x80.toByte())
                data.add((0xff and commandSize).toByte())
            }
            else -> {
                // Long form keeps the top 5 length bits in the first byte. Example: 300 bytes
                // gives 0xA1 0x2C. Only 13 bits fit, so lengths of 8192 or more do not survive.
                data.add((0xa0 + ((commandSize shr 8) and 0x1f)).toByte())
                data.add((0xff and commandSize).toByte())
            }
        }
        data.addAll(command.toList())
        // Must run after the header is added, because the receiver checks the CRC over header plus
        // payload.
        val crcComputed: Int = crc.computeCrc16(data, 0, data.size)
        val leastSignificantByte = (crcComputed and 0xFF00) / 256
        val mostSignificantByte = crcComputed and 0x00FF
        // The returned value's high byte goes first, then its low byte; verifyChecksum compares in
        // the same order.
        data.add(leastSignificantByte.toByte())
        data.add(mostSignificantByte.toByte())
        return data
    }

    /**
     * Computes the expected total size of the message from its header.
     *
     * @param response The message bytes received.
     * @return The expected size of the message. Returns -1 if there are not at least `minPacketSize` bytes available yet
     * or the first byte is not a start-of-frame byte.
     */
    private fun expectedSize(response: List<Byte>): Int {
        Logger.instance.logDebug(tag, "Checking for completeness of message")
        return when {
            // Below minPacketSize there may not be a full header yet, so -1 means keep reading.
            response.size >= minPacketSize -> when {
                (response[0].toInt() and 0b11000000) == 0b10000000 -> {
                    // Example: header 0xA1 0x2C decodes to 300, so a complete frame is 304 bytes.
                    val expectedSize = headerSize + decodeLength(response) + trailerSize
                    Logger.instance.logDebug(tag, "Expected size is $expectedSize, actual received size is ${response.size}")
                    expectedSize
                }
                else -> -1
            }
            else -> {
                Logger.instance.logDebug(tag, "No viable packet to check yet")
                -1
            }
        }
    }

    private fun decodeLength(response: List<Byte>): Int {
        // Same 13-bit length as buildPacket writes: 5 low bits of byte 0 times 256, plus byte 1.
        return ((HexUtils.toUnsigned(response[0]) and 0x1f) * 256) + HexUtils.toUnsigned(response[1])
    }

    /**
     * Reads up to the given number of bytes from the receive queue.
     *
     * @param bytesToRead The maximum number of bytes to read.
     * @return The bytes polled from the queue.
     */
    private fun drainQueue(bytesToRead: Int): MutableList<Byte> {
        val result: MutableList<Byte> = ArrayList()
        var toRead: Byte? = null
        var i = 0
        // Stops at the first empty poll or after bytesToRead polls, whichever comes first; bytes
        // arriving meanwhile stay queued.
        do {
            toRead = receiveQueue.poll()
            i++
            if (toRead != null) {
                result.add(toRead)
            }
        } while (toRead != null && i < bytesToRead)
        return result
    }

    /**
     * Does the work of reading the entire response on the receive queue.
     *
     * @return The raw bytes of the response from the device.
     * @throws TimeoutException If the response could not be fully read before the timeout occurs.
     */
    private fun readResponse(timeoutMs: Int): MutableList<Byte> {
        // Accumulates bytes across polls until they form exactly one frame of the size its header
        // gives, or the timeout passes.
        Logger.instance.logVerbose(tag, "readResponse - Entering readResponse loop with a timeout of ${timeoutMs}MS")
        val data: MutableList<Byte> = ArrayList()
        val startTime = SystemClock.uptimeMillis()
        var reconstructedMessageRead = false
        var timeoutOccurred = false
        do {
            val bytesAvailable = receiveQueue.size
            if (bytesAvailable > 0) {
                val response = drainQueue(bytesAvailable)
                if (response.size > 0) {
                    Logger.instance.logDebug(tag, "Read buffered data - ${HexUtils.toHexString(HexUtils.toByteArray(response))}")
                    data.addAll(response)
                    // Drop any leading bytes that come before the first start-of-frame byte.
                    if (data.firstOrNull() != null) {
                        // Without resyncing on a start byte, stray leading bytes would make the
                        // header decode to a wrong length. If no start byte is present the data is
                        // kept as is.
                        if ((data[0].toInt() and 0b00111111.inv()).toByte() != 0x80.toByte()) {
                            val dataCopy = data.toMutableList()
                            val firstSofIndex = dataCopy.indexOfFirst { byte ->
                                (byte.toInt() and 0b00111111.inv()).toByte() == 0x80.toByte()
                            }
                            if (firstSofIndex > -1) {
                                data.clear()
                                data.addAll(dataCopy.subList(firstSofIndex, dataCopy.size))
                            }
                        }
                    }
                    Logger.instance.logDebug(tag, "Message with buffered data - ${HexUtils.toHexString(HexUtils.toByteArray(data))}")
                    val expectedResponseSize = expectedSize(data)
                    // Remove a single trailing 0x00 byte beyond the expected size.
                    if (expectedResponseSize == data.size - 1 && data.lastOrNull()?.toInt() == 0) {
                        data.removeLast()
                    }
                    if (expectedResponseSize == data.size) {
                        reconstructedMessageRead = true
                    }
                }
            }
            // The timeout is checked after a read, so a frame completed on the last pass is still
            // returned.
            val timeElapsed = SystemClock.uptimeMillis() - startTime
            timeoutOccurred = timeElapsed > timeoutMs
            if (timeoutOccurred && !reconstructedMessageRead) {
                throw TimeoutException("Timeout reading response from device")
            }
            if (!reconstructedMessageRead) {
                // Short sleep keeps the loop from spinning while bytes are still arriving.
                Thread.sleep(2)
            }
        } while (!reconstructedMessageRead && !timeoutOccurred)
        Logger.instance.logVerbose(tag, "readResponse - Exiting readResponse loop")
        return data
    }

    /**
     * Checks the computed and received CRC bytes.
     *
     * @return Whether the computed and received bytes matched.
     */
    private fun verifyChecksum(response: List<Byte>, bytesToCalculate: Int): Boolean {
        var passedChecksum = false
        // Needs the header, bytesToCalculate payload bytes and both CRC bytes: at least
        // bytesToCalculate + 4 bytes.
        if (bytesToCalculate >= 0 && response.size > (bytesToCalculate + 3)) {
            // CRC covers the two header bytes plus the payload, matching what buildPacket covers.
            val receivedCrc = crc.computeCrc16(response, 0, bytesToCalculate + 2)
            val lsb = HexUtils.toUnsigned(response[bytesToCalculate + 2])
            val msb = HexUtils.toUnsigned(response[bytesToCalculate + 3])
            if ((receivedCrc shr 8) and 0xFF == lsb && receivedCrc and 0xFF == msb) {
                passedChecksum = true
            }
        }
        return passedChecksum
    }

    /**
     * Sends the command and reads the response from the device.  Handles transmission errors.
     *
     * @param command           A byte array (list) of command and data to send
     * @param responseSize      Timeout in milliseconds for reading the response
     * @param attempts          How many times to try reading the response
     * @param enableRecovery    Whether to issue a recovery command when the device reports being in error mode
     * @param printTxData       Whether the command should be printed in the logs or not
     * @param throwOnRxTimeout  Whether the method should throw an exception on RX timeout or not
     * @return The response
     */
    fun sendCommand(
        deviceManager: DeviceManager,
        device: BleDeviceManager,
        command: List<Byte>,
        responseSize: Int,
        attempts: Int = 2,
        enableRecovery: Boolean = true,
        printTxData: Boolean = true,
        throwOnRxTimeout: Boolean = false
    ): ByteArray {
        // Incoming bytes go into a shared queue used by all instances.
        device.setDataListener(::readCallback)
        receiveQueue.clear()
        var extractedRequestedData: MutableList<Byte> = ArrayList()
        var numTxAttempts = when {
            // A lone 0x19 command gets a single attempt whatever attempts says.
            command.size == 1 && command[0].toInt() == 0x19 -> 1
            else -> attempts
        }
        var rxByte: List<Byte> = emptyList()
        val packet = buildPacket(command)
        var writeComplete = false
        var writeError = false
        Logger.instance.logVerbose(tag, "Calculating time to write data")
        Logger.instance.logVerbose(tag, "Command size in Bytes: ${packet.size}")
        // Integer division plus one: 100 bytes with an MTU of 20 gives 6 segments.
        val numSegmentsToSend = packet.size / device.getMtu() + 1
        Logger.instance.logVerbose(tag, "Number of segments to send: ${packet.size} / ${device.getMtu()} = $numSegmentsToSend")
        val timeToSendEachSegment = segmentDelayMs
        Logger.instance.logVerbose(tag, "Time to send each segment: $timeToSendEachSegment")
        val timeToSendCommand = numSegmentsToSend * timeToSendEachSegment
        Logger.instance.logVerbose(tag, "Time to write all Bytes: $timeToSendCommand")
        val startTime = SystemClock.uptimeMillis()
        // The write runs on its own thread while this one waits on the flags below.
        thread {
            try {
                if (printTxData) {
                    Logger.instance.logInfo("TX", HexUtils.toHexString(HexUtils.toByteArray(packet)) + " (with MTU of ${device.getMtu()})")
                }
                device.writeData(packet)
                Logger.instance.logInfo("TX", "Write complete")
                writeComplete = true
            } catch (e: Exception) {
                Logger.instance.logVerbose("TX", "Error writing data")
                e.printStackTrace()
                writeError = true
            }
        }
        // Polls once per segment delay, so the wait is rounded up to whole 250 ms steps.
        while (!writeComplete && !writeError) {
            val currentTime = SystemClock.uptimeMillis()
            Logger.instance.logDebug("TX", "Current TX time elapsed - ${currentTime - startTime}")
            Thread.sleep(timeToSendEachSegment.toLong())
        }
        // Each read consumes one attempt; a write error or disconnect ends the loop without
        // reading, leaving rxByte empty.
        do {
            if (writeError) {
                Logger.instance.logVerbose(tag, "Failed to executed command before!")
                break
            }
            if (!device.isConnected()) {
                Logger.instance.logVerbose(tag, "Device disconnected while waiting for response")
                break
            }
            numTxAttempts--
            try {
                rxByte = readResponse(responseSize)
                Logger.instance.logVerbose(tag, "read Response data size: ${rxByte.size}")
            } catch (e: TimeoutException) {
                // After the last attempt the timeout is rethrown only if throwOnRxTimeout is set;
                // otherwise an empty result is returned.
                if (numTxAttempts == 0) {
                    if (throwOnRxTimeout) {
                        throw e
                    } else {
                        writeError = true
                        e.printStackTrace()
                    }
                } else {
                    Logger.instance.logInfo("RX", "Timeout reading response, trying again")
                }
            }
        } while (numTxAttempts > 0 && rxByte.isEmpty())
        Logger.instance.logInfo("RX", HexUtils.toHexString(HexUtils.toByteArray(rxByte)))
        when {
            rxByte.size > 1 && (HexUtils.toUnsigned(rxByte[0]) != 0x80 || HexUtils.toUnsigned(rxByte[0]) and 0xf0 != 0xa0) -> {
                var rxBytesToCalculate = (HexUtils.toUnsigned(rxByte[0]) and 0x1f) * 256 + HexUtils.toUnsigned(rxByte[1])
                var checksumPassed = verifyChecksum(rxByte, rxBytesToCalculate)
                if (!checksumPassed) {
                    if (rxByte[1].toInt() == 0) {
                        // When the low length byte is 0, a second try raises the high part by one.
                        // Example: header 0x80 0x00 is retried as 256 bytes.
                        rxBytesToCalculate = ((HexUtils.toUnsigned(rxByte[0]) and 0x1f) + 0x01) * 256 + HexUtils.toUnsigned(rxByte[1])
                    }
                    checksumPassed = verifyChecksum(rxByte, rxBytesToCalculate)
                }
                if (checksumPassed) {
                    extractedRequestedData.clear()
                    // Keeps only the payload, dropping the header and the CRC.
                    extractedRequestedData.addAll(rxByte.subList(2, 0 + rxBytesToCalculate + 2))
                    when {
                        extractedRequestedData.size > 1 -> {
                            when {
                                // Needs at least 3 bytes in rxByte, because isDeviceWaking reads
                                // index wakeIndex.
                                isDeviceWaking(rxByte) && !wakeRetrying -> {
                                    Logger.instance.logInfo(tag, "Device waking up, entering retry cycle")
                                    extractedRequestedData = retryCommand(deviceManager, device, command, responseSize)
                                }
                                enableRecovery -> {
                                    // If the device reports being in error mode, send the recovery command
                                    if (extractedRequestedData.size >= 3 && extractedRequestedData[0].toInt() == 0x7f && extractedRequestedData[2] == NAKCode.NAK_DEVICE_IN_ERROR_MODE.code.toByte()) {
                                        Logger.instance.logInfo(tag, "DEVICE HAS CRASHED - Issuing recovery command...")
                                        // Recovery is sent with enableRecovery false so a failing
                                        // recovery cannot recurse into another recovery.
                                        val recoveryData = sendCommand(deviceManager, device, listOf(0x4C.toByte()), 2000, attempts, false, true, false)
                                        val recoveryBytes: List<Byte> = recoveryData.toMutableList()
                                        if (recoveryBytes.isNotEmpty()) {
                                            if(device.getToolInfo() == null) {
                                                deviceManager.readToolInfo()
                                            }
                                            val message = "Device (${device.getToolInfo()?.serialNumber} - FW ${device.getToolInfo()?.firmwareVersionFormatted}) recovered from crash with data '${HexUtils.toHexString(HexUtils.toByteArray(recoveryBytes))}'."
                                            if(!deviceManager.sendMessage(message)) {
                                                Logger.instance.logError(tag, "Failed to send log for device crash. Message: $message")
                                            } else {
                                                Logger.instance.logInfo(tag, "Sent message is: $message")
                                            }
                                            Logger.instance.logInfo(tag, "Device recovered! - Issuing initial command again...")
                                            // The original command is resent with recovery
                                            // disabled, so at most one recovery happens per call.
                                            val data = sendCommand(deviceManager, device, command, responseSize, attempts, false, printTxData, false)
                                            extractedRequestedData = data.toMutableList()
                                        } else {
                                            // If recovery returned nothing, the error-mode payload
                                            // is what gets returned.
                                            extractedRequestedData
                                        }
                                    } else {
                                        extractedRequestedData
                                    }
                                }
                                else -> extractedRequestedData
                            }
                        }
                        else -> extractedRequestedData
                    }
                } else {
                    // Thrown only when both length guesses fail the CRC check.
                    throw ResponseChecksumException()
                }
            }
            else -> extractedRequestedData
        }
        return extractedRequestedData.toByteArray()
    }

    /**
     *
     * @param rxByte Response byte list
     * @return Whether the device is waking
     */
    private fun isDeviceWaking(rxByte: List<Byte>): Boolean {
        // wakeIndex 2 is the first payload byte after the two header bytes.
        return rxByte.isNotEmpty() && rxByte[wakeIndex] == 0xc3.toByte()
    }

    /**
     * Resends the command.
     *
     * @param command       A byte array (list) of command and data to send
     * @param responseSize  Timeout in milliseconds for reading the response
     * @return The response bytes from the device.
     */
    private fun retryCommand(deviceManager: DeviceManager, device: BleDeviceManager, command: List<Byte>, responseSize: Int): MutableList<Byte> {
        // A waking device gets five attempts, with recovery still enabled.
        wakeRetrying = true
        try {
            return sendCommand(deviceManager, device,command, responseSize, 5, true, true, false).toMutableList()
        } finally {
            wakeRetrying = false
        }
    }

    companion object {
        /**
         * Lives in the companion, so every CommManager shares one queue; sendCommand clears it
         * before each write, so leftover bytes do not reach the next response read.
         */
        private val receiveQueue: ConcurrentLinkedQueue<Byte> = ConcurrentLinkedQueue()

        private fun readCallback(data: List<Byte>) {
            // Copies the incoming list before queuing, so later changes by the caller do not
            // affect what is queued.
            val copy = data.toList()
            receiveQueue.addAll(copy)
        }
    }
}
