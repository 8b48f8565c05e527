/*
 * Drives a Bluetooth LE vehicle diagnostic device by turning each public operation into a command
 * prefix plus payload, sent with its own timeout through the private sendCommand. sendCommand
 * checks the link through BleDeviceManager and hands the bytes to CommManager for transmission and
 * retries. It turns CRC, timeout and most other errors into a failed CommandResponse, but throws
 * when the link is down. Some callers return that response as is, while others decode fixed byte
 * positions into typed results. Connection state is cached in connectionStatus, fed by the BLE
 * state callback, sendCommand and refreshConnectionStatus, and pushed to
 * onConnectionChangeListener.
 */
package app.obd

import android.bluetooth.BluetoothDevice
import android.content.Context

import app.ble.HexUtils
import app.ble.Logger
import app.ble2.BleDeviceManager
import app.ble2.CommManager
import app.error.ConnectionException
import app.error.CrcException
import app.error.ProgrammingException
import app.remote.LogSender

import com.galradex.nebualasdk.Data.CommandResponse
import com.galradex.nebualasdk.Data.ConfigFileData
import com.galradex.nebualasdk.Data.ConnectionStatus
import com.galradex.nebualasdk.Data.DevicesCommandConstants
import com.galradex.nebualasdk.Data.SDKResults.ConfigurationFileEraseResult
import com.galradex.nebualasdk.Data.SDKResults.FirmwareProgress
import com.galradex.nebualasdk.Data.SDKResults.IgnitionReadStatusResult
import com.galradex.nebualasdk.Data.SDKResults.MotionReadStatusResult
import com.galradex.nebualasdk.Data.SDKResults.ReadConfigFileStatusResult
import com.galradex.nebualasdk.Data.SDKResults.VINReadResult
import com.galradex.nebualasdk.Data.ToolInfo
import com.galradex.nebualasdk.Data.Values.CommandResponseCode
import com.galradex.nebualasdk.Data.Values.ConfigFileStatus
import com.galradex.nebualasdk.Data.Values.IgnitionStatus
import com.galradex.nebualasdk.Data.Values.InstallConfigFileResult
import com.galradex.nebualasdk.Data.Values.MotionStatus
import com.galradex.nebualasdk.Data.Values.NAKCode
import com.galradex.nebualasdk.Data.Values.ParamStatusConstants
import com.galradex.nebualasdk.Data.Values.VINStatus

import java.util.concurrent.TimeoutException

/**
 * The context is used only to build the BleDeviceManager; the two tokens are stored for
 * sendMessage and can be replaced later through updateTokens.
 */
class DeviceManager(context: Context, accessToken: String, token: String) {
    private val logTag = "NebulaDeviceManager"
    /**
     * A single CommManager carries every command sent by this instance.
     */
    private val commsManager: CommManager = CommManager()
    /**
     * Starts as Disconnected and is changed only by onBTDeviceConnectionStateChange, sendCommand
     * and refreshConnectionStatus; the callback compares against it to decide whether to notify.
     */
    private var connectionStatus: ConnectionStatus = ConnectionStatus.Disconnected
    /**
     * Must be assigned before any BLE state change, reconnect call or command on a dropped link,
     * because all of these invoke it and an unassigned lateinit property throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onConnectionChangeListener: (ConnectionStatus) -> Unit
    private var bleConnection: BleDeviceManager
    private var stopped: Boolean = false

    /** API ACCESS */
    private var accessToken: String
    /**
     * Both tokens are read only when sendMessage runs, so values set by updateTokens apply to the
     * next message.
     */
    private var token: String

    init {
        // The method reference means every raw integer state reported by BleDeviceManager reaches
        // onBTDeviceConnectionStateChange.
        bleConnection = BleDeviceManager(context, ::onBTDeviceConnectionStateChange)
        this.accessToken = accessToken
        this.token = token
    }

    /**
     * Each command list below is a leading byte sequence that sendCommand places before the
     * payload; each paired timeout is in milliseconds and goes straight to CommManager.
     */
    private val keyGenCommand : List<Byte> = listOf<Byte>(20)
    private val keyGenTimeout = 5000
    private val retryCount: Int = 1

        private val configKeyCommand : List<Byte> = listOf<Byte>(69)
        private val configKeyTimeout = 10000
        /**
         * Appended as the last field of the config file key request; nothing in this class assigns
         * it, so that field is 0.
         */
        private var sessionId = 0

        private val toolInfoCommand : List<Byte> = listOf<Byte>(24)
        private val toolInfoTimeout = 2000

        private val openProgrammingCommand : List<Byte> = listOf<Byte>(21)
        private val openProgrammingTimeout = 2500

        private val flashBlockCommand : List<Byte> = listOf<Byte>(22)
        private val flashBlockTimeout = 2000

        private val closeProgrammingCommand : List<Byte> = listOf<Byte>(23)
        private val closeProgrammingTimeout = 2000

        private val swapPartitionCommand : List<Byte> = listOf<Byte>(25)
        private val swapPartitionTimeout = 1000

        /**
         * Used as a one-byte prefix, with the status and verify sub-commands below passed as the
         * payload. The reset and install lists further down already hold both bytes and carry
         * their own payload.
         */
        private val downloadConfigFileCommand : List<Byte> = listOf(DevicesCommandConstants.downloadConfigFile)
            private val activateNfxModeCommand : List<Byte> = listOf(DevicesCommandConstants.downloadConfigFile_Sub_ActivateNfxMode)
            private val activateNfxModeTimeout = 1000

            private val readVinCommand: List<Byte> = listOf<Byte>(DevicesCommandConstants.readVIN,
                DevicesCommandConstants.readVIN_FullScan)
                private val readVinTimeout = 30000

            /**
             * Sent with an empty payload; the matching read methods take the status from byte 1 of
             * the reply.
             */
            private val readIgnitionCommand = listOf<Byte>(65, 3)
            private val readIgnitionTimeout = 8000

            private val readMotionCommand = listOf<Byte>(65, 4)
            private val readMotionTimeout = 8000

            private val configFileStatusCommand : List<Byte> = listOf(DevicesCommandConstants.downloadConfigFile_Sub_GetStatus)
            private val configFileStatusTimeout = 1000

            private val verifyConfigFileData : List<Byte> = listOf(DevicesCommandConstants.downloadConfigFile_Sub_VerifyConfigFile)
            private val verifyConfigFileTimeout = 8000

            private val resetConfigFileCommand: List<Byte> = listOf<Byte>(DevicesCommandConstants.downloadConfigFile,
                DevicesCommandConstants.downloadConfigFile_Sub_ResetToDefault)
                private val resetConfigFileTimeout = 1000

            private val installHeaderCommand: List<Byte> = listOf<Byte>(DevicesCommandConstants.downloadConfigFile,
                DevicesCommandConstants.downloadConfigFile_Sub_DownloadHeaderData)
                private val installHeaderTimeout = 1000

            private val installBodyCommand: List<Byte> = listOf<Byte>(DevicesCommandConstants.downloadConfigFile,
                DevicesCommandConstants.downloadConfigFile_Sub_DownloadBodyData)
                private val installBodyTimeout = 2500

        /**
         * The three DTC sub-commands are sent as the payload after the obd2Command prefix, through
         * sendDtcRequest.
         */
        private val readPresentDtcsCommand : List<Byte> = listOf(DevicesCommandConstants.oBD2Commands_Sub_ReadPresentDtcs)
        private val readPresentDtcsTimeout = 8000

        private val readPendingDtcsCommand : List<Byte> = listOf(DevicesCommandConstants.oBD2Commands_Sub_ReadPendingDtcs)
        private val readPendingDtcsTimeout = 8000

        private val readHistoricDtcsCommand : List<Byte> = listOf(DevicesCommandConstants.oBD2Commands_Sub_ReadHistoricDtcs)
        private val readHistoricDtcsTimeout = 8000

        private val obd2Command: List<Byte> = listOf(DevicesCommandConstants.oBD2Commands)

        /**
         * readPids joins this prefix and getPidValuesCommand into the command itself, while
         * getAvailablePids sends its sub-command as the payload; both yield prefix, sub-command,
         * then any payload.
         */
        private val readPidCommand: List<Byte> = listOf(DevicesCommandConstants.readPID)
            private val getAvailablePidsCommand : List<Byte> = listOf(DevicesCommandConstants.readPID_Sub_GetAvailable)
            private val getAvailablePidsTimeout = 8000

            private val getPidValuesCommand : List<Byte> = listOf(DevicesCommandConstants.readPID_Sub_GetValues)

        private val executeScriptCommand: List<Byte> = listOf<Byte>(DevicesCommandConstants.executeScript,
            DevicesCommandConstants.executeScript_Sub)
            /**
             * Script execution gets the longest wait of any command here, 60 seconds.
             */
            private val executeScriptTimeout = 60000

        /**
         * Passed to CommManager as the retry count for every command.
         */
        private val sendRetries : Int = 1

        /**
         * setSegmentSpacing appends its two argument bytes to a copy of this list, so the values
         * travel inside the command rather than as payload.
         */
        private val segmentSpacingCommand: List<Byte> = listOf<Byte>(DevicesCommandConstants.segmentSpacing,
            DevicesCommandConstants.segmentSpacing_Sub)
        private val segmentSpacingTimeout = 1000



    /**
     * Unlike the other operations, this throws ProgrammingException on a failed response instead
     * of returning it, so flashBlocks stops at the first bad block. It passes validate=false,
     * which reaches CommManager as enableRecovery=false. The logged expected time is timeout times
     * block size over 20; a 200-byte block gives 2000 * 200 / 20 = 20000.
     */
    private fun flashBlock(block: List<Byte>, blockNumber: Int) {
        Logger.debug("nebsdkFlashBlock", "Flashing block $blockNumber")

        val startTime = System.currentTimeMillis()

        val deviceResponse = sendCommand(flashBlockCommand, block, flashBlockTimeout, false)

        if (!deviceResponse.IsSuccess) {
            throw ProgrammingException("Write Block Failed on block number $blockNumber. ${deviceResponse.errorCode} ${deviceResponse.message}")
        }

        Logger.debug("nebsdkFlashBlock", "Block $blockNumber flashed ")

        Logger.info("FlashBlock", "Time taken to flash block - ${System.currentTimeMillis() - startTime}," +
                " expected time ${(flashBlockTimeout * block.size)/20}")
    }

    /**
     * Matches the raw integer against each ConnectionStatus state, and any unmatched value becomes
     * Failed. The listener fires only when the mapped status differs from the cached one, so
     * repeated identical callbacks produce one notification.
     */
    private fun onBTDeviceConnectionStateChange(state:Int) {
        val status: ConnectionStatus = ConnectionStatus.values().find { it.state == state } ?: ConnectionStatus.Failed
        Logger.info(logTag, "Device Manager Connection State Change: " + status)
        if (connectionStatus != status) {
            connectionStatus = status
            onConnectionChangeListener.invoke(status)
        }
    }

    /**
     * Shared by the present, pending and historic DTC reads. It sends obd2Command plus the given
     * sub-command with an empty payload otherwise, uses the tag only for logging, and returns the
     * response without parsing it.
     */
    private fun sendDtcRequest(tag:String, diagnosticSubCommand: List<Byte>, timeoutMs: Int) : CommandResponse {
        val logger = Logger
        logger.debug(tag, "START");
        logger.debug(tag, "Sending command");
        logger.debug(tag, "Read OBD DTCs");
        val deviceResponse = sendCommand(obd2Command, diagnosticSubCommand, timeoutMs, true)
        logger.debug(tag, "Command response received");
        logger.debug(tag, "END");
        return deviceResponse
    }

    /**
     * Returns a failed response for CRC errors (CRCError), timeouts (TimeoutExecutingCommand with
     * NAK_GENERAL_TIMEOUT) and other exceptions (CommandFailed). It throws ConnectionException
     * when the link is down, and rethrows exceptions whose message contains a specific marker
     * word.
     */
    private fun sendCommand(command:List<Byte>, data : List<Byte>, timeoutMs : Int, validate:Boolean) : CommandResponse {
        // When the link is down while the cached status still says Connected, that stale status
        // is forced to Disconnected before refreshConnectionStatus runs, so the listener gets
        // Disconnected. Any other cached status is left as it is: a drop or failure was already
        // reported, or the state callback reports how a connect or disconnect in progress ends.
        // Either way the call then throws instead of returning a response.
        if (!bleConnection.isConnected()) {
            if (connectionStatus == ConnectionStatus.Connected) {
                connectionStatus = ConnectionStatus.Disconnected
                onConnectionChangeListener.invoke(refreshConnectionStatus())
            }
            throw ConnectionException()
        }

        // Copies the command into a new list so the shared command constants are never modified by
        // appending the payload.
        val commandBytes = command.toMutableList()
        commandBytes.addAll(data.toList())
        val response = CommandResponse(commandBytes.toList())
        try {
            val logger = Logger
            logger.info(
                "NebulaDeviceManager_sendCommand",
                "Sending command to device using MTU of ${bleConnection.getMtu()}"
            );

            // Passes this manager and the BLE link to CommManager; the validate flag becomes
            // enableRecovery, and only flashBlock sends false.
            val returnedBytes = commsManager.sendCommand(this, bleConnection, commandBytes, timeoutMs, sendRetries, enableRecovery = validate)
            logger.info("NebulaDeviceManager_sendCommand", "Communications Manager Response - ${
                HexUtils.toHexString(HexUtils.toByteArray(returnedBytes.toList()))
            }")
            // On success the response data is replaced by the bytes CommManager returned.
            response.data = returnedBytes.toList()
        }catch (crcException: CrcException){
            crcException.printStackTrace()
            response.IsSuccess = false
            response.errorCode = CommandResponseCode.CRCError
            response.message = "CRC error validating data packet"
        }catch (timeOutException:TimeoutException){
            timeOutException.printStackTrace()
            response.IsSuccess = false
            response.errorCode = CommandResponseCode.TimeoutExecutingCommand
            response.NAK = NAKCode.NAK_GENERAL_TIMEOUT
            response.message = "Timeout waiting for response from device"
        }
        catch (ex: Exception) {
            ex.printStackTrace()

            // A null message is treated as empty so the check itself cannot throw; a match
            // propagates to the caller instead of becoming a CommandFailed response.
            if ((ex.message ?: "").contains("Micronet"))
                throw ex

            Logger.info(
                "NebulaDeviceManager_sendCommand",
                "Error in Comm Manager executing command " + HexUtils.toHexString(
                    HexUtils.toByteArray(
                        command
                    )
                )
            );
            Logger.info("NebulaDeviceManager_sendCommand", ex.toString());
            response.IsSuccess = false
            response.errorCode = CommandResponseCode.CommandFailed
            // When the exception has no message, the response message is left as the
            // CommandResponse constructor set it.
            if (ex.message != null) {
                response.message = ex.message.toString()
            }
        }

        return response
    }

    /**
     * The result starts as the no-argument ConfigurationFileEraseResult and is replaced by a
     * failure carrying a fixed key string only when the device response is unsuccessful. The NAK
     * and raw reply bytes appear only in the log.
     */
    fun resetConfigFile():ConfigurationFileEraseResult {
        val logger = Logger
        logger.info("NebDeviceManager", "START Config File Reset")
        var result = ConfigurationFileEraseResult();

        logger.info("NebDeviceManager", "Sending command")
        val deviceResponse = sendCommand(resetConfigFileCommand, emptyList(), resetConfigFileTimeout, true)
        logger.info("NebDeviceManager", "Command success - ${result.success}")
        if (!deviceResponse.IsSuccess) {
            logger.error("NebDeviceManager", "Error resetting Config File to default. Device response: " +
                    "${deviceResponse.NAK} ${HexUtils.toHexString(HexUtils.toByteArray(deviceResponse.data))}")
            result = ConfigurationFileEraseResult("EraseConfigFile.GenericFailure")
            logger.info("NebDeviceManager", result.errorMessage)

        }

            logger.info("NebDeviceManager", "END Config File Reset")
        return result
    }

    /**
     * The size and interval bytes follow the two command bytes, for example size 20 and interval 7
     * give segmentSpacing, segmentSpacing_Sub, 20, 7. The payload is empty. The response is
     * discarded, so the caller sees only a ConnectionException and no device result.
     */
    fun setSegmentSpacing(segmentSize:Byte, segmentIntervalMs:Byte) {
        val logger = Logger
        logger.info("SegmentSpacing", "Setting Segment spacing for BLE. Segment Size: ${segmentSize}, Segment Interval MS: ${segmentIntervalMs}")
        val segmentSpacingList = ArrayList<Byte>();
        segmentSpacingList.addAll(segmentSpacingCommand)
        segmentSpacingList.add(segmentSize)
        segmentSpacingList.add(segmentIntervalMs)
        sendCommand(segmentSpacingList, emptyList(), segmentSpacingTimeout, true)
    }

    /**
     * Because && binds tighter than ||, any of these counts as success: a timeout, the link being
     * down after the call, or CommandFailed while still connected. A link already down before the
     * call makes sendCommand throw, so the second clause covers only drops during the command. A
     * CRC error stays a failure.
     */
    fun swapActivePartition(): CommandResponse {
        val logger = Logger
        logger.debug(logTag, "Swap Active Partition")
        var deviceResponse = sendCommand(swapPartitionCommand, emptyList(), swapPartitionTimeout, true)
        if(deviceResponse.errorCode == CommandResponseCode.TimeoutExecutingCommand
                || bleConnection.isConnected().not()
                || bleConnection.isConnected() && deviceResponse.errorCode == CommandResponseCode.CommandFailed) {
            logger.info("SwapActivePartition", "Expecting timeout on swap, so success!!!!")
            deviceResponse = CommandResponse(emptyList())
            deviceResponse.IsSuccess = true
        }
        return deviceResponse
    }

    /**
     * Only ever raises the cache to Connected; when the link is down it returns the cached value
     * unchanged. Inside sendCommand that is the Disconnected value just set.
     */
    fun refreshConnectionStatus() : ConnectionStatus {
        if (bleConnection.isConnected()) {
            connectionStatus = ConnectionStatus.Connected
            Logger.info(logTag, "Connection Status Updated To Connected")
        }
        return connectionStatus
    }

    /**
     * The payload is the key followed by the operation code; a null part is omitted, so calling
     * with no arguments sends an empty payload.
     */
    fun closeProgramming(key: List<Byte>? = null, operationCode: List<Byte>? = null): CommandResponse {
        val data = ArrayList<Byte>();
        if (key!=null) data.addAll(key);
        if (operationCode!=null) data.addAll(operationCode);

        Logger.debug(
            logTag,
            "Close Programming"
        )
        return sendCommand(closeProgrammingCommand, data, closeProgrammingTimeout, true)
    }

    /**
     * Sends the verify sub-command as the payload after the config file prefix and returns the raw
     * response.
     */
    public fun verifyConfigFile(): CommandResponse {
        Logger.debug(logTag, "Download Config File Verification")
        return sendCommand(downloadConfigFileCommand, verifyConfigFileData, verifyConfigFileTimeout, true)
    }

    /**
     * The script bytes follow the two-byte prefix unchanged.
     */
    public fun executeScript(scriptData: List<Byte>): CommandResponse {
        Logger.debug(logTag, "Execute Script")
        return sendCommand(executeScriptCommand, scriptData, executeScriptTimeout, true)
    }

    /**
     * Block numbers are 1-based, and progress is reported after each block succeeds; three blocks
     * give progress 1 of 3, 2 of 3, then 3 of 3. An empty list sends nothing and reports nothing.
     * An exception from flashBlock ends the loop with no progress report for that block.
     */
    fun flashBlocks(blocks: List<List<Byte>>, progressHandler: (FirmwareProgress) -> Unit) {
        for ((index, b) in blocks.withIndex()) {
            flashBlock(b, index + 1)

            Logger.info("nebsdkFlashBlocks", "Notifying progress: ${index + 1} of ${blocks.size}")

            progressHandler.invoke(FirmwareProgress(index + 1, blocks.size))
        }
    }

    /**
     * The payload is the UTF-8 text of the key type, a semicolon, then the API key; a key type of
     * 2 makes the payload start with "2;".
     */
    fun generateKey(keyType: Int, apiKey: String): CommandResponse {
        val keyRequestData = "${keyType.toString()};$apiKey"
        val keyRequestBytes: ByteArray = keyRequestData.toByteArray(Charsets.UTF_8)
        val data: List<Byte> = keyRequestBytes.toList()

        Logger.debug(logTag, "Generate Key")
        return sendCommand(keyGenCommand, data, keyGenTimeout, true)
    }

    /**
     * Builds nine semicolon-separated fields: version, key, VIN, serial, five empty fields, then
     * sessionId. Version 1, VIN V and serial S give "1;<key>;V;S;;;;;0". Kotlin's toByteArray
     * defaults to UTF-8, and the raw response is returned whether or not it succeeded.
     */
    fun generateConfigFileKey(apiVersion: Int, apiKey: String, vin: String, serialNumber:String): CommandResponse {
        val fullApiKey = "$apiVersion;$apiKey;$vin;$serialNumber;;;;;$sessionId"
        // The API key itself is kept out of the log
        Logger.debug("nebsdkBuildFullAPIKey", "Generating Config File Key from $apiVersion;***;$vin;$serialNumber;;;;;$sessionId")

        val keyRequestBytes: ByteArray = fullApiKey.toByteArray()
        var data: List<Byte> = keyRequestBytes.toList()
        // Only the byte count is logged, keeping the serialised key out of the log.
        Logger.info("nebsdkBuildFullAPIKey", "Serialised Key Data - ${data.size} bytes")

        Logger.debug("nebsdkBuildFullAPIKey", "Generate Config File Key")
        val deviceResponse = sendCommand(configKeyCommand, data, configKeyTimeout, true)
        if (deviceResponse.IsSuccess)
            Logger.debug("GenerateFullAPIKey", "API Key generation successful")
        else
            Logger.debug("GenerateFullAPIKey", "API Key generation failed - ${deviceResponse.message}")

        return deviceResponse
    }

    /**
     * Sends the get-available sub-command as the payload after the PID prefix and returns the raw
     * response.
     */
    fun getAvailablePids(): CommandResponse {
        Logger.debug(logTag, "Get Available PIDs")
        return sendCommand(
            readPidCommand,
            getAvailablePidsCommand,
            getAvailablePidsTimeout,
            true
        )
    }

    /**
     * A ToolInfo is built from the response and stored in the BLE manager even when the command
     * failed, and getToolInfo later returns that stored value.
     */
    fun readToolInfo(): CommandResponse {
        Logger.debug(logTag, "Get Tool Info")
        val response =
            sendCommand(toolInfoCommand, emptyList(), toolInfoTimeout, true)
        bleConnection.setToolInfo(ToolInfo(response))
        return response
    }

    /**
     * The body is sent only if the header succeeded, so the result reflects the last step
     * attempted. A failure message contains the error code, the device message and the reply bytes
     * as hex.
     */
    fun installConfigFile(configFile: ConfigFileData): InstallConfigFileResult {
        val logger = Logger
        logger.info("nebsdkInstallConfigFile", "START")

        logger.info("nebsdkInstallConfigFile", "Installing Config File header")
        var deviceResponse = sendCommand(installHeaderCommand, configFile.headerConfig, installHeaderTimeout, true)
        var result : InstallConfigFileResult
        if (deviceResponse.IsSuccess) {
            logger.info("nebsdkInstallConfigFile", "Config File header installed")
            result = InstallConfigFileResult()
        } else {
            result = InstallConfigFileResult("Error installing ConfigFile header ${deviceResponse.errorCode} " +
                    "${deviceResponse.message}. " +
                    "Device response - ${HexUtils.toHexString(HexUtils.toByteArray(deviceResponse.data))}")
            logger.error("nebsdkInstallConfigFile", "${result.errorMessage}")
        }

        if (result.success) {
            logger.info("nebsdkInstallConfigFile", "Installing Config File body")
            deviceResponse = sendCommand(installBodyCommand, configFile.bodyConfig, installBodyTimeout, true)
            if (deviceResponse.IsSuccess) {
                logger.info("nebsdkInstallConfigFile", "Config File body installed")
                result = InstallConfigFileResult()
            } else {
                result = InstallConfigFileResult("Error installing ConfigFile body ${deviceResponse.errorCode} " +
                        "${deviceResponse.message}. " +
                        "Device response - ${HexUtils.toHexString(HexUtils.toByteArray(deviceResponse.data))}")
                logger.error("nebsdkInstallConfigFile", "${result.errorMessage}")
            }
        }
        logger.debug("nebsdkInstallConfigFile", "END")
        return result
    }

        /**
         * The unlock key is sent as the payload unchanged, and the raw response is returned.
         */
        fun openProgramming(unlockKey: List<Byte>): CommandResponse {
        Logger.debug(
            logTag,
            "Open Programming"
        )
        return sendCommand(openProgrammingCommand, unlockKey, openProgrammingTimeout, true)
        }

    /**
     * On success the status is read from byte 2 of the reply: 0x00 to 0x03 map to the four known
     * states and any other value to UNKNOWN_STATUS_CODE. A reply of x, y, 0x02 gives
     * CURRENT_CONFIG_FILE_DOWNLOADED. Byte values of 0x80 or above become negative after toInt and
     * land in the else branch.
     */
    public fun readConfigFileStatus() : ReadConfigFileStatusResult {
        val logger = Logger
        logger.info("nebsdkConfigFileStatus", "START")

        logger.debug("nebsdkConfigFileStatus", "Read Config File Status")
        val deviceResponse = sendCommand(downloadConfigFileCommand, configFileStatusCommand, configFileStatusTimeout, true)

        logger.debug("nebsdkConfigFileStatus", "Device response success - ${deviceResponse.IsSuccess}")
        if (deviceResponse.data.isNotEmpty())
            logger.info("nebsdkConfigFileStatus", "deviceResponse.Data - ${HexUtils.toHexString(HexUtils.toByteArray(deviceResponse.data))}");

        var result : ReadConfigFileStatusResult;
        if (deviceResponse.IsSuccess) {
            var configFileStatusCode = deviceResponse.data[2].toInt()
            result = when (configFileStatusCode) {
                0x00 -> ReadConfigFileStatusResult(ConfigFileStatus.CURRENT_CONFIG_FILE_ERROR)
                0x01 -> ReadConfigFileStatusResult(ConfigFileStatus.CURRENT_CONFIG_FILE_GENERIC)
                0x02 -> ReadConfigFileStatusResult(ConfigFileStatus.CURRENT_CONFIG_FILE_DOWNLOADED)
                0x03 -> ReadConfigFileStatusResult(ConfigFileStatus.CURRENT_CONFIG_FILE_DOWNLOADED_AND_NFX)
                else -> ReadConfigFileStatusResult(ConfigFileStatus.UNKNOWN_STATUS_CODE)
            }
        } else {
            result = ReadConfigFileStatusResult("Could not read Config File status, ${deviceResponse.message}. " +
                    "Device response - ${HexUtils.toHexString(HexUtils.toByteArray(deviceResponse.data))}")
        }
        logger.debug("nebsdkConfigFileStatus", "END")
        return result
    }

    /**
     * Returns the raw response; decoding the DTC bytes is left to the caller.
     */
    fun readHistoricDtcs(): CommandResponse {
        return sendDtcRequest("ReadHistoricOBD2DTCs", readHistoricDtcsCommand, readHistoricDtcsTimeout)
    }

    /**
     * Byte 1 of a successful reply is compared with ParamStatusConstants: True means On, False
     * means Off, Undetermined stays Undetermined, and anything else is Unknown. On failure the
     * size check guards the read of byte 2, whose unsigned value identifies the
     * device-in-error-mode NAK; every other failure is generic.
     */
    fun readIgnitionStatus(): IgnitionReadStatusResult {
        val logger = Logger
        logger.debug("ReadIgnitionStatus", "Read Ignition Status - Start")
        val deviceResponse = sendCommand(readIgnitionCommand, emptyList(), readIgnitionTimeout, true)
        logger.debug("ReadIgnitionStatus", "Read Ignition Status - IsSuccess (${deviceResponse.IsSuccess})")
        val result : IgnitionReadStatusResult
        if (deviceResponse.IsSuccess) {
            var value = deviceResponse.data[1]

            result = if (value == ParamStatusConstants.True) IgnitionReadStatusResult(IgnitionStatus.On)
            else if (value == ParamStatusConstants.False) IgnitionReadStatusResult(IgnitionStatus.Off)
            else if (value == ParamStatusConstants.Undetermined) IgnitionReadStatusResult(IgnitionStatus.Undetermined)
            else IgnitionReadStatusResult(IgnitionStatus.Unknown);
            logger.debug("ReadIgnitionStatus", "Read Ignition Status - Status is (${result.ignitionStatus})")
        } else {
            if (deviceResponse.data.size > 2 && HexUtils.toUnsigned(deviceResponse.data[2]) == NAKCode.NAK_DEVICE_IN_ERROR_MODE.code) {
                result = IgnitionReadStatusResult("ReadIgnitionStatus.DeviceError");
                logger.debug("ReadIgnitionStatus", "Read Ignition Status - The device needs to be restarted");
            } else {
                result = IgnitionReadStatusResult("ReadIgnitionStatus.GenericFailure");
                logger.debug(
                    "ReadIgnitionStatus",
                    "Read Ignition Status - (Error reading ignition status. Device response - ${deviceResponse.data})"
                )
            }
        }
        logger.debug("ReadIgnitionStatus", "Read Ignition Status - Finish")
        return result
    }

    /**
     * Reads the same byte position as the ignition check, but True maps to Stationary and False to
     * InMotion. Failures are not split by NAK code and always give the generic failure key.
     */
    fun readMotionStatus(): MotionReadStatusResult {
        val logger = Logger
        logger.debug("ReadMotionStatus", "Read Motion Status - Start")
        val deviceResponse = sendCommand(readMotionCommand, emptyList(), readMotionTimeout, true)
        logger.debug("ReadMotionStatus", "Read Motion Status - IsSuccess (${deviceResponse.IsSuccess})")
        val result : MotionReadStatusResult
        if (deviceResponse.IsSuccess) {
            var value = deviceResponse.data[1]
            result = if (value == ParamStatusConstants.True) MotionReadStatusResult(MotionStatus.Stationary)
            else if (value == ParamStatusConstants.False)  MotionReadStatusResult(MotionStatus.InMotion)
            else if (value == ParamStatusConstants.Undetermined)  MotionReadStatusResult(MotionStatus.Undetermined)
            else  MotionReadStatusResult(MotionStatus.Unknown);
            logger.debug("ReadMotionStatus", "Read Motion Status - Vehicle motion is (${result.motionStatus})")
        } else {
            result = MotionReadStatusResult("ReadMotionStatus.GenericFailure");
            logger.debug(
                "ReadMotionStatus",
                "Read Motion Status - (Error reading motion status. Device response - ${deviceResponse.data})"
            )
        }
        logger.debug("ReadMotionStatus", "Read Motion Status - Finish")
        return result
    }

    fun readPresentDtcs(): CommandResponse {
        return sendDtcRequest("DeviceReadOBD2", readPresentDtcsCommand, readPresentDtcsTimeout)
    }

    /**
     * The payload is a single count byte (pids.size.toByte()) followed by each PID's bytes from
     * HexUtils.pidBytes; three PIDs start the payload with 3. The timeout comes from the caller
     * rather than a fixed constant.
     */
    public fun readPids(pids: IntArray, timeoutMs : Int): CommandResponse {
        val data: MutableList<Byte> = ArrayList()
        val command: MutableList<Byte> = ArrayList()
        command.addAll(readPidCommand)
        command.addAll(getPidValuesCommand)
        data.add(pids.size.toByte())
        for (pid in pids) {
            data.addAll(HexUtils.pidBytes(pid))
        }
        Logger.debug(
            logTag,
            "Read Parameters"
        )
        return sendCommand(command, data, timeoutMs, true)
    }

    /**
     * Returns the raw response, like the other two DTC reads.
     */
    fun readPendingDtcs(): CommandResponse {
        return sendDtcRequest("ReadPendingOBD2DTCs", readPendingDtcsCommand, readPendingDtcsTimeout)
    }

    /**
     * A successful reply must be longer than 17 bytes. Byte 0 is dropped and the rest decoded as
     * UTF-8, so an 18-byte reply gives 17 characters. On failure, the unsigned value of byte 2 is
     * matched against the NAKCode codes. Three codes have their own status, while an unlisted or
     * unmatched code (null) gives the generic error. A reply of 2 bytes or fewer gives EmptyData.
     */
    fun readVin(): VINReadResult {
        val logger = Logger
        logger.debug(logTag, "Read VIN");
        var result : VINReadResult;
        val response : CommandResponse = sendCommand(readVinCommand, emptyList(), readVinTimeout, true);

        if (response.IsSuccess) {
            if (response.data.size>17) {
                val data = response.data.subList(1, response.data.size)
                result = VINReadResult(VINStatus.Okay, String(data.toByteArray(), Charsets.UTF_8))
            } else {
                result = VINReadResult(VINStatus.NotPresentOrInvalid)
            }
        } else {
            if (response.data.size>2) {
                val nak: NAKCode? = NAKCode.values().find { it.code == HexUtils.toUnsigned(response.data[2]) }

                when(nak) {
                    NAKCode.NAK_IGNITION_OFF ->
                        result = VINReadResult(VINStatus.IgnitionOff);
                    NAKCode.NAK_VIN_READ_VIN_NOT_PRESENT_OR_INVALID ->
                        result = VINReadResult(VINStatus.NotPresentOrInvalid);
                    NAKCode.NAK_VIN_READ_NO_ECU_REPLIED ->
                        result = VINReadResult(VINStatus.NoEcuReplied);
                    else -> {
                        logger.info(logTag,"Read VIN nak error: $nak");
                        result = VINReadResult("ReadVINRequest.GenericError")
                    }
                }
            } else {
                result = VINReadResult("ReadVINRequest.EmptyData");
            }
        }

        return result
    }

    /**
     * The listener hears Reconnecting before the attempt starts, whatever the outcome;
     * connectionStatus is not changed here, so the next state callback compares against the older
     * cached value.
     */
    fun reconnect(): Boolean {
        onConnectionChangeListener(ConnectionStatus.Reconnecting)
        return bleConnection.reconnectLast()
    }

    fun releaseDevice() {
        bleConnection.closeGatt();
    }

    fun stop() {
        stopped = true;
    }

    fun connectDevice(device: BluetoothDevice) {
        bleConnection.connect(device)
    }

    fun disconnect() {
        bleConnection.disconnectGatt()
    }

    fun getToolInfo(): ToolInfo? {
        return bleConnection.getToolInfo()
    }

    /**
     * A new LogSender is created on each call with the tokens current at that moment, and its
     * boolean result is returned.
     */
    fun sendMessage(message:String): Boolean {
        return LogSender().sendLogMessage(accessToken, token, message);
    }

    /**
     * Returns the integer from bleConnection.requestMtu; no cached connection state is read here.
     */
    fun getState() : Int{
        return bleConnection.requestMtu()
    }

    /**
     * The status listener goes to BleDeviceManager and is not stored here; connectionStatus still
     * changes only through the state callback.
     */
    fun connectWithListener(
        device: BluetoothDevice,
        statusListener: (Boolean, BluetoothDevice) -> Unit
    ) {
        bleConnection.connectWithTimeout(device, statusListener)
    }

    /**
     * Replaces both tokens used by later sendMessage calls.
     */
    fun updateTokens(accessToken: String, token: String) {
        this.accessToken = accessToken
        this.token = token
    }
}
