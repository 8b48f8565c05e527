/*
 * Performs a device firmware update. It checks that the device is connected and asks the device
 * for a key. It then gets an unlock code and the firmware image from the remote FirmwareRetriever,
 * using that key, and installs the image. Installation splits the image after its header into
 * equal-sized blocks, opens programming with the unlock code, flashes the blocks while reporting
 * progress, closes programming with the header's key and CRC, and swaps the active partition. The
 * swap is confirmed by comparing the partition id byte from tool info before and after,
 * reconnecting if the device dropped off. Each install stage runs only while the running result is
 * still a success.
 */
package app.obd

import android.os.SystemClock
import android.util.Base64
import app.ble.Logger
import kotlin.collections.toByteArray
import app.ble.toHexString
import app.error.ConnectionException
import app.error.ProgrammingException
import app.remote.FirmwareRetriever
import com.galradex.nebualasdk.Data.APIResults.LatestFirmwareResponse
import com.galradex.nebualasdk.Data.CommandResponse
import com.galradex.nebualasdk.Data.ConnectionStatus
import com.galradex.nebualasdk.Data.FirmwareHeader
import com.galradex.nebualasdk.Data.SDKResults.FirmwareProgress
import com.galradex.nebualasdk.Data.SDKResults.FirmwareUpdateResult
import com.galradex.nebualasdk.Data.Values.BaseError
import java.net.URLDecoder
import java.util.concurrent.TimeoutException

class FirmwareManager {
    private val tag = "nebsdkFirmwareManager"
    /**
     * Single remote client used for the latest-version lookup, the unlock code request and the
     * firmware download.
     */
    private var apiClient = FirmwareRetriever()

    /**
     * Divide the firmware into blocks for the upgrade
     * @return The list of firmware blocks
     */
    private fun extractDataBlocks(
        firmware: List<Byte>,
        header: FirmwareHeader
    ): List<List<Byte>> {
        Logger.debug(tag, "extractDataBlocks - Data blocks extraction starting")

        val blocks: MutableList<List<Byte>> = mutableListOf()
        // start the extraction after the header bytes



        var index = FirmwareHeader.C_HEADERSIZE
        Logger.info(tag, "extractDataBlocks - Data blocks extraction starting from index $index")

        // Example: 3 transmitted blocks of 256 bytes give 768 expected bytes, so the image must be
        // exactly C_HEADERSIZE + 768 bytes long or no blocks are extracted.
        val expectedDataLength = header.TransmittedBlocks * header.RecordBytesSize
        val actualDataLength = firmware.size - FirmwareHeader.C_HEADERSIZE
        Logger.info(tag,"extractDataBlocks - Expecting $expectedDataLength bytes of data to process, actually have $actualDataLength bytes")

        // On a size mismatch this returns an empty list rather than throwing. The caller detects
        // the failure by comparing the list size with header.TotalBlocks.
        if(expectedDataLength == actualDataLength) {
            (1..header.TransmittedBlocks).forEach {counter ->
                val block = firmware.subList(index, index + header.RecordBytesSize)
                // Block k (counting from 1) starts at C_HEADERSIZE + (k-1) * RecordBytesSize. Each
                // block is a subList view over the list passed in, not a separate copy.
                Logger.debug(tag,"extractDataBlocks - Block $counter extracted ")
                Logger.info(tag,"extractDataBlocks - Block $counter extracted from index $index contains ${block.size} Bytes")
                Logger.info(tag,".")
                blocks.add(block)
                index += header.RecordBytesSize
            }
        }else{
            Logger.error(tag,"extractDataBlocks - Block count mismatch, aborting install")
        }

        // The loop runs TransmittedBlocks times, but installFirmware checks the count against
        // TotalBlocks. If those header fields differ, the install fails even when the size check
        // passed.
        Logger.debug(tag,"extractDataBlocks - Data blocks extraction complete. Extracted ${blocks.size} blocks from firmware")
        return blocks
    }

    /**
     * Extracts the firmware blocks, unlocks the device, writes the blocks and swaps the active partition
     * @return the result of the upgrade
     */
    private fun installFirmware(device: DeviceManager, firmware: List<Byte>, unlockKey: List<Byte>,
                                progressHandler: (FirmwareProgress) -> Unit): FirmwareUpdateResult {
        Logger.info(tag,"installFirmware - START")
        // Used only to log the elapsed install time at the end.
        val startMillis = SystemClock.uptimeMillis()
        var result: FirmwareUpdateResult
        val header = FirmwareHeader(firmware)

        Logger.info(tag,"installFirmware - Header Extracted: Record Count ${header.TotalBlocks}")
        // Starts with empty data so that a post-swap read that is skipped or that fails still
        // counts as "no response" in the isNullOrEmpty checks below.
        var getToolInfoResponse = CommandResponse(emptyList())

        // check we have a valid existing partition
        val currentPartitionResponse = device.readToolInfo()
        // Tool info must carry at least 6 bytes. The byte at index 5 is the active partition id,
        // read before the upgrade and again after the swap.
        val byteCountForActivePartitionId = 6
        val activePartitionIndex = byteCountForActivePartitionId - 1
        // Stops before anything is written if the pre-upgrade partition id cannot be read.
        if(currentPartitionResponse.data.size < byteCountForActivePartitionId) {
            result = FirmwareUpdateResult("installFirmware - Failed to check current firmware version, please retry")
            Logger.error(tag,result.errorMessage)
        } else {
            val activePartitionIdBeforeUpgrade = currentPartitionResponse.data[activePartitionIndex]

            // Passes a mutable copy, so the extracted block views refer to that copy rather than
            // to the caller's list.
            val blocks = extractDataBlocks(firmware.toMutableList(), header)
            Logger.info(tag,"installFirmware - Firmware has: ${blocks.size} blocks")


            // An empty list from extractDataBlocks (size mismatch) fails here unless the header
            // claims zero blocks.
            if(header.TotalBlocks == blocks.size) {
                Logger.info(tag,"installFirmware - The number of blocks extracted matches the block count in the header")
                result = FirmwareUpdateResult()
            }else {
                result = FirmwareUpdateResult("The number of block extracted does NOT match the block count in the header")
                Logger.error(tag,"installFirmware - ${result.errorMessage}")
            }

            if(result!!.success) {
                Logger.info(tag,"installFirmware - Attempting to open programming")
                // The unlock key bytes come from the decoded cloud unlock code in updateFirmware.
                val openProgrammingResponse = device.openProgramming(unlockKey)
                if (openProgrammingResponse.isSuccess) {
                    Logger.info(tag,"installFirmware - Device opened for programming")
                } else {
                    result = FirmwareUpdateResult(openProgrammingResponse.message)
                    Logger.error(tag,"installFirmware - ${result.errorMessage}")
                }
            }

            if(result!!.success) {
                Logger.info(tag,"installFirmware - We are about to write: ${blocks.size} blocks")
                try {
                    // Progress updates go straight to the caller's handler. A ProgrammingException
                    // becomes the failure result, using its message.
                    device.flashBlocks(blocks, progressHandler)
                    result = FirmwareUpdateResult()
                    Logger.info(tag,"installFirmware - ${blocks.size} Firmware blocks written")
                } catch(pe: ProgrammingException) {
                    result = FirmwareUpdateResult(pe.message!!)
                    Logger.error(tag,"installFirmware - ${result.errorMessage}")
                }
            }

            // Closing uses the firmware key and CRC from the header, so the device can check the
            // written image against them.
            if(result!!.success) {
                Logger.info(tag,"Closing programming")
                val closeProgrammingResponse = device.closeProgramming(header.FirmwareKey, header.FirmwareCRC)
                if (closeProgrammingResponse.isSuccess) {
                    result = FirmwareUpdateResult()
                    Logger.info(tag,"installFirmware - Programming closed")
                } else {
                    result = FirmwareUpdateResult("Failed to close programming on device - ${closeProgrammingResponse!!.NAK} ${closeProgrammingResponse!!.message}")
                    Logger.error(tag,"installFirmware - ${result.errorMessage}")
                }
            }else{
                Logger.info(tag,"Blocks failed to write, closing programming")
                // Even after a failed stage, programming is closed as a best effort. A
                // ConnectionException here is swallowed so the earlier error message is kept.
                try{device.closeProgramming(header.FirmwareKey, header.FirmwareCRC)}catch(e: ConnectionException){}
            }

            if(result!!.success) {
                Logger.info(tag,"Swapping active parition")
                // After the swap the device may drop the connection. The first tool-info read is
                // attempted only while it is still connected, and a timeout or disconnect just
                // leaves the response empty.
                val activatePartitionResponse = device.swapActivePartition()
                if (activatePartitionResponse.isSuccess) {
                    // read the tool info again to check whether the active partition has changed
                    if (device.refreshConnectionStatus() == ConnectionStatus.Connected) {
                        try {
                            getToolInfoResponse = device.readToolInfo()
                        } catch (te: TimeoutException) {
                            Logger.error(tag,"installFirmware - Timeout for first GetToolInfo attempt")
                        } catch(cee: ConnectionException) {
                            Logger.error(tag, "installFirmware - Disconnection after first GetToolInfo attempt")
                        }
                    }

                    try {
                        // The reconnect path runs only when the first read gave nothing and the
                        // device is not connected. If it is connected but the read was empty, the
                        // code falls through to the empty check below and reports a timeout.
                        if (getToolInfoResponse.data.isNullOrEmpty() && device.refreshConnectionStatus() != ConnectionStatus.Connected) {
                            //first attempt to reconnect and read tool info failed, so attempt reconnection for a set period and try again
                            if (device.reconnect()) {
                                // Trace: the counter runs from 11 down to 2 with a one-second
                                // sleep each pass. On the next not-connected check it is 1 and
                                // throws, so the wait is about 10 seconds.
                                var countdownAttempts = 11
                                while (device.refreshConnectionStatus() != ConnectionStatus.Connected) {
                                    if (countdownAttempts > 1) {
                                        countdownAttempts -=1
                                        Logger.warning(tag,"Waiting for reconnection - $countdownAttempts")
                                        // Only the Disconnected state re-issues reconnect(). Any
                                        // other non-Connected state just waits out the second.
                                        if (device.refreshConnectionStatus() == ConnectionStatus.Disconnected) {
                                            if (device.reconnect()) {
                                                Logger.warning(tag,"Reconnection failed, trying to issue reconnection again")
                                            } else {
                                                //attempt to reconnect has surmised we've lost connection
                                                Logger.warning(tag,"Device got lost, can't reconnect")
                                                // reconnect() returning false means no further
                                                // attempt can be made, so the wait ends at once.
                                                throw TimeoutException("Timeout reconnecting to device")
                                            }
                                        }

                                        Thread.sleep(1000)
                                    } else {
                                        throw TimeoutException("Timeout reconnecting to device")
                                    }
                                }
                                //reconnection attempt was successful, able to read properties
                                getToolInfoResponse = device.readToolInfo()
                            } else {
                                //the reconnection could not be issued
                                throw TimeoutException("Timeout reconnecting to device")
                            }
                        }

                        // Any path that still has no tool-info data ends as a timeout failure
                        // through the catch below.
                        if(getToolInfoResponse.data.isNullOrEmpty()) {
                            throw TimeoutException("Timeout reconnecting to device")
                        } else {
                            // Same 6-byte minimum as the pre-upgrade check. A shorter reply fails
                            // without comparing partitions.
                            if (getToolInfoResponse.data!!.size < byteCountForActivePartitionId) {
                                result = FirmwareUpdateResult("installFirmware - Failed to check firmware update, reason unknown")
                                Logger.error(tag,result.errorMessage)
                            } else {
                                val activePartitionIdByte = getToolInfoResponse.data[activePartitionIndex]
                                // An unchanged id byte means the device is still running the
                                // previous partition, so the swap did not take effect.
                                if (activePartitionIdByte == activePartitionIdBeforeUpgrade) {
                                    result = FirmwareUpdateResult("installFirmware - Failed to swap active partition, reason unknown")
                                    Logger.error(tag,result.errorMessage)
                                }else{
                                    result = FirmwareUpdateResult()
                                    Logger.info(tag,"installFirmware - Parition swapped")
                                }
                            }
                        }
                    } catch(te: TimeoutException) {
                        // Collects every TimeoutException thrown in the verification block.
                        // ConnectionException from reconnect or readToolInfo is reported
                        // separately below as DeviceNotConnected.
                        result = FirmwareUpdateResult("installFirmware - Failed to check firmware update, timeout reconnecting to device")
                        Logger.error(tag,result.errorMessage)
                    } catch(ce: ConnectionException) {
                        result = FirmwareUpdateResult("installFirmware - Failed to check firmware update, device disconnected", BaseError.DeviceNotConnected)
                        Logger.error(tag,result.errorMessage)
                    }
                } else {
                    // The raw swap response is logged as hex so the device's reply can be
                    // inspected.
                    result = FirmwareUpdateResult("Failed to swap the partition on device. Response from device: ${activatePartitionResponse.data.toByteArray().toHexString()}")
                    Logger.error(tag,"installFirmware - ${result.errorMessage}")
                }
            }
        }
        val endMillis = SystemClock.uptimeMillis()
        // Integer division truncates, so a 1999 ms install logs as 1s.
        Logger.info(tag,"installFirmware - END - Time required: ${(endMillis - startMillis) / 1000}s")
        return result
    }

    /**
     * Closes programming with no key or CRC, for clearing a session left open earlier. It returns
     * the device response's isSuccess.
     */
    fun closeProgramming(device: DeviceManager) : Boolean {
        Logger.info(tag,"Closing previous programming")
        val closeProgrammingResponse = device.closeProgramming()
        var success = false
        if (closeProgrammingResponse.isSuccess) {
            success = true
            Logger.info(tag,"Programming closed")
        } else {
            Logger.error(tag,"Failed to close programming on device - ${closeProgrammingResponse.NAK} ${closeProgrammingResponse.message}")
        }

        return success
    }

    /**
     * Compare version
     * @return true if the version string does not match the one from the cloud
     */
    fun isUpdateAvailable(firmwareVersion: String, accessToken: String, token: String) : Boolean {
        // Both versions become an integer from their first two dot parts. For example "2.15.3"
        // gives 2*100+15 = 215, and "3" gives 300, because the missing part is padded as 0.
        val installedVersionNumber = parseVersionNumber(firmwareVersion)
        val response = apiClient.getLatestVersion(accessToken, token)
        // When the response or its Version is null, the installed version is compared with itself,
        // so no update is reported.
        val updateAvailVersion = parseVersionNumber((response.response as LatestFirmwareResponse?)?.Version ?: firmwareVersion)
        // Any difference counts as available, including a cloud version lower than the installed
        // one.
        return installedVersionNumber != updateAvailVersion
    }

    /**
     * Firmware update
     * @return true if the firmware update was successful
     */
    fun updateFirmware(device: DeviceManager, accessToken: String, token: String, lockType: Int, apiKey: String,
        progressHandler: (FirmwareProgress) -> Unit) : Boolean {
        // Stays false on every failed step. Callers get no reason, only the log.
        var result = false
        when (device.refreshConnectionStatus()) {
            ConnectionStatus.Connected -> {
                Logger.debug(tag,"updateFirmware - Device connected, ready to start upgrade")
                //Get Key
                Logger.debug(tag,"updateFirmware - Requesting authentication key")
                // The device's key data is reused for both the unlock code request and the
                // firmware download.
                val keyResponse = device.generateKey(lockType, apiKey)
                Logger.debug(tag,"updateFirmware - Authentication key response: ${keyResponse.isSuccess}")
                if (keyResponse.isSuccess) {
                    val key = keyResponse.data
                    Logger.debug(tag,"updateFirmware - Requesting unlock key")
                    //Get Unlock
                    val unlockKey = apiClient.generateUnlockCode(accessToken, token, key)
                    Logger.debug(tag,"updateFirmware - Unlock key response: ${unlockKey.ok()}")
                    // Both a successful status and a non-null body are required before decoding.
                    if (unlockKey.ok() && unlockKey.response != null) {
                        // The unlock code arrives URL-encoded Base64. It is URL-decoded first,
                        // then Base64-decoded into the raw bytes sent with openProgramming.
                        val unlockKeyBytes = Base64.decode(URLDecoder.decode(unlockKey.response, "UTF-8"), Base64.DEFAULT)
                        val unlockKeyList = unlockKeyBytes.toList()
                        Logger.debug(tag,"updateFirmware - Unlock key generated")
                        //Install Firmware
                        Logger.debug(tag,"updateFirmware - Downloading Firmware from cloud")
                        val firmwareResponse = apiClient.startFirmwareDownload(accessToken, token, key)
                        // Only HTTP 200 proceeds to install. Any other status returns false
                        // without an error log.
                        if (firmwareResponse.status == 200) {
                            Logger.debug(tag,"updateFirmware - Firmware downloaded successfully")
                            Logger.debug(tag,"updateFirmware - Installing Firmware")
                            // Only the success flag of the install result is returned. Its error
                            // message and error type are dropped here.
                            result = installFirmware(device, firmwareResponse.data, unlockKeyList, progressHandler).success
                            if (result) {
                                Logger.debug(tag,"Firmware installed")
                            } else {
                                Logger.error(tag,"Failed to install Firmware")
                            }
                        }
                    }
                }
            }
            else -> Logger.error(tag,"Error updating Firmware, connection state invalid: ${device.refreshConnectionStatus()}")
        }
        return result
    }

    /**
     * Common version number parsing
     * @return the version string to an integer
     */
    fun parseVersionNumber(version: String) : Int {
        // pad with an empty part and keep the first two parts only
        return version.split(".")
            .plus("")
            .take(2)
            .map { try { it.replace("[^\\d]".toRegex(), "").toInt() } catch(ex: NumberFormatException) { 0 } }
            .reduce { acc, it -> (acc * 100) + it }
    }
}
