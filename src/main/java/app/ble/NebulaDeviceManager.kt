/*
 * Wraps one Bluetooth diagnostic device behind an asynchronous command interface covering
 * scanning, connecting, device commands (VIN, parameters, DTCs, ignition, motion, firmware,
 * configuration file) and pass-through calls to a remote diagnostics API. Scanner callbacks run
 * discovered devices through a name filter and a seen-names list before the client hears of them.
 * A connection event triggers a post-connect sequence that reads tool info before the client is
 * told the device is connected. Most device commands share the commandInProgress flag: if it is
 * set they answer busy at once on the caller's thread, otherwise they set it, do the work on a new
 * thread, clear it, and only then call the completion handler. Failures come back as result
 * objects carrying string status keys, and a ConnectionException becomes a disconnected status
 * instead of being thrown.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.galradex.nebualasdk.Data.APIResults.AnalyseVINResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckOpenResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckResponse
import com.galradex.nebualasdk.Data.APIResults.ListSerialNumberResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.galradex.nebualasdk.Data.CommandResponse
import com.galradex.nebualasdk.Data.ConnectionStatus
import com.galradex.nebualasdk.Data.DeviceConnectionStatus
import com.galradex.nebualasdk.Data.DeviceScanningStatus
import com.galradex.nebualasdk.Data.FirmwareStatusType
import com.galradex.nebualasdk.Data.NebulaDevice
import com.galradex.nebualasdk.Data.SDKResults.ConfigurationFileDownloadResult
import com.galradex.nebualasdk.Data.SDKResults.ConfigurationFileEraseResult
import com.galradex.nebualasdk.Data.SDKResults.FirmwareProgress
import com.galradex.nebualasdk.Data.SDKResults.IgnitionReadStatusResult
import com.galradex.nebualasdk.Data.SDKResults.MotionReadStatusResult
import com.galradex.nebualasdk.Data.SDKResults.OBD2ReadDTCsResult
import com.galradex.nebualasdk.Data.SDKResults.ParameterData
import com.galradex.nebualasdk.Data.SDKResults.ParameterDescription
import com.galradex.nebualasdk.Data.SDKResults.ParametersListAvailableResult
import com.galradex.nebualasdk.Data.SDKResults.ParametersReadResult
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCsResult
import com.galradex.nebualasdk.Data.SDKResults.VINReadResult
import com.galradex.nebualasdk.Data.ToolInfo
import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.CommandResponseCode
import com.galradex.nebualasdk.Data.Values.InstallConfigFileProgressEnum
import com.galradex.nebualasdk.Data.Values.ParameterErrorCode
import com.galradex.nebualasdk.Data.Values.ScanningStatus

import app.error.ConnectionException
import app.remote.DiagnosticsApiRetriever
import app.obd.ConfigFileInstaller
import app.obd.DescriptionsCache
import app.obd.DeviceManager
import app.obd.FirmwareManager
import app.obd.Obd2DtcReader
import app.obd.ScriptRunner
import app.ble2.BleDeviceScanner

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

import org.json.JSONException

/**
 * Manages device and data controllers
 */
class NebulaDeviceManager
/**
 * Instantiates new instance of NebulaDeviceManager
 */
constructor(customerId: Int, APIKey: String, deviceScanningStatusChangeHandler: (DeviceScanningStatus) -> Unit, deviceDiscoveredHandler: (NebulaDevice) -> Unit, deviceConnectionStatusChangeHandler: (DeviceConnectionStatus) -> Unit, context: Context,
                                          accessToken: String, token: String) : DeviceApi {
    // Starts at 0 but is overwritten in init. It is passed unchanged to the firmware update, DTC
    // script and configuration-file install helpers, and no method changes it after construction.
    private var customerId: Int = 0
    // Set once in init and forwarded with customerId to the same helpers. Unlike the tokens,
    // updateCredentials never replaces it.
    private var apiKey: String
    private var context: Context
    // Tag for most log calls here. Some calls log under the command name or "BLEScan" instead, so
    // filter on all of them when tracing one command.
    private val logTag = "nebsdk"

    // Client for the remote diagnostics calls at the end of the class. Those calls run
    // synchronously on whatever thread calls them, and the busy flag does not guard them.
    private val api: DiagnosticsApiRetriever = DiagnosticsApiRetriever()
    // Names already passed to deviceDiscoveredHandler during the current scan, so each name is
    // reported at most once. Dedup is by name only, so two devices advertising the same name give
    // a single report. startScanning and stopScanning clear the list, and removeDevice drops a
    // single entry so that name can be reported again.
    private val foundDeviceNames = ArrayList<String>()
    // Bound method reference. The scanner always calls back into this instance, which forwards to
    // whatever handler setCallbacks last installed.
    private val scanStatusCallback: (DeviceScanningStatus) -> Unit = this::onBLEScanStateChange
    // Bound method reference, like scanStatusCallback. Discovered devices pass through
    // onBTDeviceDiscovered for filtering before any client handler sees them.
    private val deviceFoundCallback: (BluetoothDevice) -> Unit = this::onBTDeviceDiscovered

    //region Member Variables

    private val descriptionsCache: DescriptionsCache = DescriptionsCache()

    // Overwritten in init and again by updateCredentials. Commands read this field when they run
    // rather than capturing it, so new credentials take effect for any command that reads it
    // later.
    private var accessToken: String = ""
    private var token: String = ""

    // Lowercase substrings. isSupportedDevice accepts a device whose lowercased, trimmed name
    // contains any one of them anywhere, not only as a prefix.
    private val nameFilters: List<String> = listOf("mech5", "nc1701", "scan8", "rn4678", "t5", "nebula", "ezd")

    // Declared var so setCallbacks can swap all three client handlers after construction. They are
    // called from scanner callbacks and from worker threads, not only the main thread.
    private var scanningStatusHandler: (DeviceScanningStatus) -> Unit
    private var deviceDiscoveredHandler: (NebulaDevice) -> Unit
    private var connectionStatusHandler: (DeviceConnectionStatus) -> Unit

    // Reports scan state and advertised devices through the two bound callbacks above. Its
    // scanningStatus is also polled by onBTDeviceDiscovered and connectDevice.
    private val scanner: BleDeviceScanner
    // The single device link. Every device command goes through it, either directly or by being
    // handed to a helper such as firmwareUpdater or obdReader, and its connection events arrive at
    // onBTDeviceConnectionStateChange.
    private val controller: DeviceManager
    private val maxScanAttempts: Int = 1
    private val maxParameterCount: Int = 43
    // Used for programming-state cleanup and firmware updates. It receives the controller on each
    // call instead of holding its own link.
    private val firmwareUpdater: FirmwareManager
    private val configFileManager: ConfigFileInstaller
    private val obdReader: Obd2DtcReader
    // Uploads DTC read results and runs DTC scripts through the same controller and stored
    // credentials.
    private val dtcUploader: ScriptRunner

    // Shared busy flag for device commands. Commands set it before starting their worker thread
    // and clear it before calling their handler. disconnect, releaseDevice and a Disconnected
    // event also clear it, even while a worker thread may still be running.
    private val commandInProgress: AtomicBoolean

    // All fields are assigned in init before the connection listener is attached. Events that
    // arrive afterwards can therefore rely on controller, the handlers and the flag being set.
    init {
        this.apiKey = APIKey
        this.customerId = customerId
        this.context = context
        this.accessToken = accessToken
        this.token = token
        this.scanningStatusHandler = deviceScanningStatusChangeHandler
        this.deviceDiscoveredHandler = deviceDiscoveredHandler
        this.connectionStatusHandler = deviceConnectionStatusChangeHandler
        scanner = BleDeviceScanner(context, scanStatusCallback, deviceFoundCallback)
        controller = DeviceManager(this.context, this.accessToken, this.token)
        // From here on, every connection change on the controller is routed through the
        // post-connect logic in onBTDeviceConnectionStateChange.
        controller.onConnectionChangeListener = this::onBTDeviceConnectionStateChange
        firmwareUpdater = FirmwareManager()
        configFileManager = ConfigFileInstaller()
        obdReader = Obd2DtcReader()
        dtcUploader = ScriptRunner()
        commandInProgress = AtomicBoolean(false)
    }
    //endregion

    private val toolInfo: ToolInfo
        // Each read of this property sends a tool-info request to the device; nothing is cached. A
        // ConnectionException passes through to the caller, while a device-side failure is only
        // logged and still returns a ToolInfo.
        @Throws(ConnectionException::class)
        get() {
            Logger.instance.info(logTag, "Reading Tool Info")
            val commandResponse = controller.readToolInfo()
            if (commandResponse.IsSuccess) {
                Logger.instance.debug(logTag, "GetToolInfo succeeded")
            } else {
                Logger.instance.error(logTag, "GetToolInfo failed - " + commandResponse.message + ". Device response " + commandResponse.data)
            }

            // Built from the response whether or not it succeeded. Callers must check the
            // resulting ToolInfo's own fields, such as firmwareStatus, instead of expecting an
            // exception.
            return ToolInfo(commandResponse)
        }

    // Decides whether an advertised device is reported. It lowercases and trims the name and
    // checks it against every entry of nameFilters. Example: "MECH5-0001" becomes "mech5-0001",
    // which contains "mech5", so the device is accepted. Null devices, null names and names of
    // three characters or fewer are rejected before any matching.
    private fun isSupportedDevice(device: BluetoothDevice?): Boolean {
        // The length check counts the raw name before trimming. A name of exactly "t5" is rejected
        // here even though "t5" is a filter, while "test5" passes both this check and the filter.
        if (device != null && device.name != null && device.name.length > 3) {
            val name = device.name.lowercase()
            val cleanedName = name.trim()

            var isSupported = false
            // OR-accumulates over every filter without stopping early, so the result is true if at
            // least one filter matches.
            for (filter in nameFilters) {
                isSupported = isSupported or cleanedName.contains(filter)
            }
            return isSupported
        }

        return false
    }

    // Produces the list of parameters the device supports, enriched with descriptions from
    // descriptionsCache. The cache must hold descriptions before the device is asked. A
    // ConnectionException or any other exception becomes a failure result, but an exception from
    // refreshing the cache itself reaches the caller.
    @Throws(IOException::class, JSONException::class)
    private fun requestAvailableParameters(loggingPrefix: String): ParametersListAvailableResult {
        var parameterInfoResult: ParametersListAvailableResult

        // Refresh parameters in cache if missing
        if (descriptionsCache.getDescriptions() == null) {
            // A download is attempted only when the cache is empty. Existing descriptions are
            // never refreshed here.
            Logger.instance.info(logTag, "Descriptions missing, requesting a download")
            descriptionsCache.refreshDescriptions(this.accessToken, this.token, context)
        }

        // Checked again after the refresh attempt. If the download left the cache empty, the
        // device is not queried at all and a DescriptionsNotAvailable failure is returned.
        if (descriptionsCache.getDescriptions() == null) {
            Logger.instance.error(logTag, "Descriptions not currently available. Check internet connection and IdCustomer / APIKey are correct")
            parameterInfoResult = ParametersListAvailableResult("ParametersRequestStatus.DescriptionsNotAvailable", BaseError.ParameterDescriptionNotAvailable)
        } else {
            try {
                // Request Available PIDs
                Logger.instance.info(logTag, "$loggingPrefix - Requesting available PIDs")
                // Runs on the caller's thread and blocks until the device answers or throws.
                // Callers hold commandInProgress while this runs.
                val commandResponse = controller.getAvailablePids()

                // Check if successful
                if (commandResponse.IsSuccess) {
                    Logger.instance.info(logTag, "$loggingPrefix - Device responded with available PIDs")  //Process successful, parse the returned data

                    // Extract PIDs from response
                    val parameters = parseParameterDescriptions(commandResponse).toTypedArray()

                    parameterInfoResult = ParametersListAvailableResult(parameters)
                } else {
                    // A missing configuration file on the device gets its own error type, so
                    // clients can tell it apart from a generic device error.
                    if (commandResponse.errorCode == CommandResponseCode.MissingConfigFile) {
                        parameterInfoResult = ParametersListAvailableResult("ParametersRequestStatus.ConfigFileNotAvailable", BaseError.ConfigFileNotAvailable)
                    } else {
                        parameterInfoResult = ParametersListAvailableResult("ParametersRequestStatus.GenericFailure")

                        Logger.instance.error(loggingPrefix, "Device responded with error from requesing available PIDs. Device response: " + HexUtils.formatHex(HexUtils.toHex(commandResponse.data)))    //Log the received error for debug
                    }
                    Logger.instance.error(logTag, parameterInfoResult.errorMessage)
                }
            } catch (ce: ConnectionException) {
                // Disconnection gives a status key with no error type, unlike the two device-error
                // branches above.
                parameterInfoResult = ParametersListAvailableResult("BluetoothStatus.DeviceDisconnected")
            } catch (ex: Exception) {
                // Also catches decoding errors from parseParameterDescriptions, such as a payload
                // whose length does not fit the record layout, and reports them as a generic
                // failure.
                ex.printStackTrace()
                Logger.instance.error(loggingPrefix, ex.toString())
                parameterInfoResult = ParametersListAvailableResult("ParametersRequestStatus.GenericFailure")
            }

        }

        return parameterInfoResult
    }

    // Decodes the available-PID payload. After two leading bytes it reads fixed 4-byte records:
    // two bytes of PID, then two bytes of scaling-factor reference, each through
    // HexUtils.readUInt. The result is in payload order.
    private fun parseParameterDescriptions(commandResponse: CommandResponse): MutableList<ParameterDescription> {
        val availableParameters = ArrayList<ParameterDescription>()

        // Example: a 10-byte payload gives i = 2 and 6, that is records at bytes 2–5 and 6–9, so
        // two descriptions. A 9-byte payload also gives i = 6, and subList(8, 10) then throws,
        // which the caller turns into a generic failure.
        for (i in 2 until commandResponse.data.size step 4) {
            val pidBytes = commandResponse.data.subList(i, i + 2)
            val pid = HexUtils.readUInt(pidBytes)

            val referenceBytes = commandResponse.data.subList(i + 2, i + 4)
            val scalingFactorRef = HexUtils.readUInt(referenceBytes)

            val parameterDescription = buildParameterDescription(pid, scalingFactorRef)
            availableParameters.add(parameterDescription)
        }

        return availableParameters
    }

    private fun buildParameterDescription(pid: Int, scalingFactorRef: Int): ParameterDescription {
        // Requires the descriptions cache to be loaded. The only path here is through
        // requestAvailableParameters after its null check, so a new caller must ensure the same.
        val pidOption = descriptionsCache.getDescriptions()!![pid]
        if (pidOption == null) {
            // A PID the cache does not know still yields an entry. It has a fixed label, "-"
            // placeholders and a scaling factor of 0.0, so the device's PID list is never
            // shortened.
            return ParameterDescription(pid, scalingFactorRef, "(CUSTOMER SPECIFIC ID)", "-", "-", 0.0, "-")
        } else {
            return ParameterDescription(pid,
                    scalingFactorRef,
                    pidOption.description,
                    pidOption.unitId,
                    pidOption.unitReference,
                    pidOption.scalingFactor,
                    pidOption.scalingInfo)
        }
    }

    //region Callbacks
    private fun onBLEScanStateChange(deviceScanningStatus: DeviceScanningStatus) {
        // The client gets every scan state first, before any recovery action below is scheduled.
        scanningStatusHandler.invoke(deviceScanningStatus)

        // When the scanner reports the Bluetooth stack is not ready, the device link is released
        // and the busy flag cleared 200 ms later on the main looper. A command reserved in that
        // window loses its reservation.
        if (deviceScanningStatus.status == ScanningStatus.IdleDeviceNotReady) {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ releaseDevice() }, 200)
        }
    }

    // Connection events from the controller arrive here. The work moves to a new thread, so the
    // controller's callback returns at once, and connectionStatusHandler is called on that worker
    // thread.
    private fun onBTDeviceConnectionStateChange(status: ConnectionStatus) {
        Logger.instance.debug(logTag, "onBTDeviceConnectionStateChange($status)")

        thread {
            //Reset flag when disconnected
            if (status == ConnectionStatus.Disconnected) {
                // A disconnect ends any command in flight, so the flag is cleared to let the next
                // command start instead of reporting busy forever.
                commandInProgress.set(false)
            }

            var connectionStatus: DeviceConnectionStatus
            when (status) {
                // Post-connect sequence: query state, set segment spacing, read tool info, then
                // stop. The client receives a connected status carrying tool info only if all of
                // these succeed.
                ConnectionStatus.Connected -> try {
                    Logger.instance.debug(logTag, "State Connected, Starting Post Connect Configuration")
                    controller.getState()
                    controller.setSegmentSpacing(20, 20)
                    // Reads through the toolInfo property, so this is a live device request. A
                    // ConnectionException here falls to the disconnected branch below.
                    val toolInfo = toolInfo
                    // stop is called after the tool-info read on success and in the generic-error
                    // branch, but not after a ConnectionException.
                    controller.stop()
                    connectionStatus = DeviceConnectionStatus(toolInfo)
                } catch (ce: ConnectionException) {
                    // The device dropped during post-connect setup. The client sees a disconnected
                    // status, never the Connected event that started this.
                    connectionStatus = DeviceConnectionStatus("BluetoothStatus.DeviceDisconnected")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Logger.instance.error(logTag, "Error reading Tool Info: " + ex.message)
                    controller.stop()
                    connectionStatus = DeviceConnectionStatus("BluetoothStatus.ConnectionFailed")
                }

                // Failed is turned into a ConnectionFailed status key. Every other state is passed
                // through as a plain status.
                ConnectionStatus.Failed -> connectionStatus = DeviceConnectionStatus("BluetoothStatus.ConnectionFailed")
                else -> connectionStatus = DeviceConnectionStatus(status)
            }
            // Exactly one status per connection event reaches the client, after any post-connect
            // work.
            connectionStatusHandler.invoke(connectionStatus)
        }
    }

    // Scanner callback for every advertisement. A name is reported once per scan, and only while
    // the scanner still says it is scanning. Repeat advertisements are only logged.
    private fun onBTDeviceDiscovered(device: BluetoothDevice){
        // Lookup by exact name. A device with a null name matches nothing here and is then
        // rejected by isSupportedDevice.
        val deviceName = foundDeviceNames.firstOrNull {
            it == device.name
        }

        if (deviceName == null) { //Add device if we have not added it before
            // The scanning check drops advertisements that arrive after the scan has stopped or
            // timed out, so the client never hears of devices outside a scan.
            if (isSupportedDevice(device) && scanner.scanningStatus == ScanningStatus.Scanning) {
                Logger.instance.info("BLEScan", "Found NC1701 device: " + device.name + ", adding to collection")
                foundDeviceNames.add(device.name)
                deviceDiscoveredHandler.invoke(NebulaDevice(device))
            }
        } else {
            // Already-reported names only produce a log line. Supported ones log at debug, others
            // at warning.
            if (isSupportedDevice(device)) {
                Logger.instance.debug("BLEScan", "Found NC1701 device: " + device.name)
            } else {
                Logger.instance.warning("BLEScan", "Advertised Device: " + device.name)
            }
        }
    }

    // Reads the VIN and turns exceptions into failed results instead of throwing. It does not
    // touch commandInProgress, so both readVin and executeScriptDTCs call it while holding the
    // flag themselves.
    private fun readVinSafely(loggingPrefix: String): VINReadResult {
        try {
            Logger.instance.debug(logTag, "$loggingPrefix - Requesting VIN read")
            val result = controller.readVin()
            Logger.instance.debug(logTag, "$loggingPrefix - VIN read: ${result.success}")
            return result
        } catch (ce: ConnectionException) {
            return VINReadResult("BluetoothStatus.DeviceDisconnected")
        } catch (ex: Exception) {
            ex.printStackTrace()
            return VINReadResult("ReadVINRequest.GenericError")
        }
    }
    //endregion

    // region Public Methods: DeviceApi
    private fun reportBusy() {
        Logger.instance.error(logTag, "Previous task is running")
    }

    // Completes with false when another command holds the flag. Otherwise closeProgramming's
    // Boolean is passed on, and any exception, disconnection included, becomes false.
    override fun closePreviousProgramming(completionHandler: (Boolean) -> Unit) {
        val localCommand = "ClosePreviousProgramming"

        // The flag is read and then set as two separate calls. Every guarded command below uses
        // this same check-then-reserve pattern.
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(false)
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                var result: Boolean
                try {
                    result = firmwareUpdater.closeProgramming(controller)
                } catch (e: Exception) {
                    result = false
                }
                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // The flag is cleared just before this call, so the handler may start the next
                // command straight away.
                completionHandler.invoke(result)
                Logger.instance.debug(logTag, "$localCommand - completionHandler invoked")
                Logger.instance.debug(logTag, "$localCommand - END")
            }
        }
    }

    // Reads motion status from the device. The busy, disconnected and generic failures each come
    // back as a MotionReadStatusResult, so the handler is always called exactly once.
    override fun readMotionStatus(completionHandler: (MotionReadStatusResult) -> Unit) {
        val localCommand = "MotionReadStatus"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(MotionReadStatusResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                var result: MotionReadStatusResult
                try {
                    Logger.instance.debug(logTag, "$localCommand - Requesting Motion Status")

                    result = controller.readMotionStatus()
                } catch (ex: ConnectionException) {
                    result = MotionReadStatusResult("BluetoothStatus.DeviceDisconnected")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Logger.instance.error(localCommand, ex.toString())
                    result = MotionReadStatusResult("ReadMotionStatus.GenericFailure")
                }

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Send completion handler the data or failure
                completionHandler.invoke(result)
                Logger.instance.debug(logTag, "$localCommand - completionHandler invoked")
                Logger.instance.debug(logTag, "$localCommand END")
            }
        }
    }

    // Starts a connection without a completion handler. All outcomes reach the client through
    // connectionStatusHandler. When busy, no attempt is made; the client just receives the current
    // refreshed status.
    override fun connectDevice(nebulaDevice: NebulaDevice){
        Logger.instance.debug(logTag, "Device Connect():")
        if (commandInProgress.get()) {
            var state = controller.refreshConnectionStatus()
            connectionStatusHandler.invoke(DeviceConnectionStatus(state))
            Logger.instance.info(logTag, "DeviceConnect - DevicePreviousCommandInProgress")
        } else {
            commandInProgress.set(true)

            // Scan stop, disconnect and status refresh all block, so they run on a worker thread
            // while the flag is held.
            thread {

                // Scanning stops first so scanner callbacks do not interfere with the connection
                // attempt.
                scanner.stopScan() //Stop Scan
                // Any earlier link or pending attempt is dropped, so the status refreshed below
                // should reflect this new attempt.
                controller.disconnect() //Stop any previous connection attempt


                //Check for scanner state
                if (scanner.scanningStatus == ScanningStatus.IdleDeviceNotReady) {
                    var connectionStatus = DeviceConnectionStatus("BluetoothStatus.BluetoothDisabled")
                    connectionStatusHandler.invoke(connectionStatus)
                }
                else {
                    val device = nebulaDevice.device

                    // Refreshed after the disconnect above, so it usually reads Disconnected.
                    // Other branches cover a link that is still up or changing.
                    val status = controller.refreshConnectionStatus() //Refresh real status
                    when (status) {
                        ConnectionStatus.Disconnected ->{
                            // Only starts the connection. The outcome arrives later through
                            // onBTDeviceConnectionStateChange, which runs the post-connect
                            // sequence and tells the client.
                            controller.connectDevice(device)
                        }
                        // Already connected: the client gets a fresh tool-info status straight
                        // away without the post-connect sequence. If the read drops the link, the
                        // client gets a refreshed plain status instead.
                        ConnectionStatus.Connected ->{
                            try {
                                connectionStatusHandler.invoke(DeviceConnectionStatus(toolInfo))
                            }
                            catch (ce: ConnectionException) {
                                connectionStatusHandler.invoke(DeviceConnectionStatus(controller.refreshConnectionStatus()))
                            }
                        }
                        else ->{
                            // Any other state, such as connecting, is refreshed again and reported
                            // as is.
                            connectionStatusHandler.invoke(DeviceConnectionStatus(controller.refreshConnectionStatus()))
                        }
                    }
                }



                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)
            }
        }
    }

    // Clears the busy flag and then releases the controller's device. It is public and is also
    // called automatically 200 ms after the scanner reports IdleDeviceNotReady.
    fun releaseDevice(){
        commandInProgress.set(false)
        controller.releaseDevice()
    }

    // Completes with true when busy, so a busy device reads as being up to date. Otherwise it asks
    // firmwareUpdater whether an update is available using the stored tokens and reports the
    // inverse.
    override fun isLatestFirmwareVersion(firmwareVersion: String,
                                         completionHandler: (Boolean) -> Unit) {
        val localCommand = "IsLatestFirmwareVersion"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(true)
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                // Checks against the remote service only; the device is not queried.
                val result = firmwareUpdater.isUpdateAvailable(firmwareVersion, this.accessToken, this.token)

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Inverted: isUpdateAvailable returning false means the given firmware version is
                // the latest, so the handler receives true.
                completionHandler.invoke(!result)
                Logger.instance.debug(logTag, "$localCommand - completionHandler invoked")
                Logger.instance.debug(logTag, "$localCommand - END")
            }
        }
    }

    // When busy, the handler gets a ToolInfo built from a synthetic failed response, so it always
    // receives a ToolInfo and never null.
    override fun getToolInfo(completionHandler: (ToolInfo) -> Unit) {
        val localCommand = "GetToolInfo"
        if (commandInProgress.get()) {
            reportBusy()

            // Empty data with IsSuccess false and a PreviousCommandInProgress message matches how
            // failures are reported on the worker path below.
            val commandResponse = CommandResponse(emptyList())
            commandResponse.IsSuccess = false
            commandResponse.errorCode = CommandResponseCode.CommandFailed
            commandResponse.message = "DeviceStatus.PreviousCommandInProgress"

            completionHandler.invoke(ToolInfo(commandResponse))
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                //Send the request to the command executor to get the Tool Info
                var commandResponse = CommandResponse(emptyList())
                // Starts from an empty response, so the exception branches can set failure fields
                // on a response object that already exists.
                try {
                    Logger.instance.debug(logTag, "$localCommand Reading Tool Info")
                    commandResponse = controller.readToolInfo()
                    if (commandResponse.IsSuccess) {
                        Logger.instance.debug(logTag, "$localCommand succeeded")
                    } else {
                        Logger.instance.error(logTag, "$localCommand failed - " + commandResponse.message + ". Device response " + commandResponse.data) //Log the received error
                    }
                } catch (ce: ConnectionException) {
                    // Failure flags and message are written onto the response held in the
                    // variable. The client tells a disconnect from a generic error only by the
                    // message key.
                    commandResponse.IsSuccess = false
                    commandResponse.errorCode = CommandResponseCode.CommandFailed
                    commandResponse.message = "BluetoothStatus.DeviceDisconnected"
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Logger.instance.error(logTag, ex.toString())

                    commandResponse.IsSuccess = false
                    commandResponse.errorCode = CommandResponseCode.CommandFailed
                    commandResponse.message = "DeviceStatus.GenericError"
                }

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Send completion handler the data or failure
                completionHandler.invoke(ToolInfo(commandResponse))
                Logger.instance.debug(logTag, "$localCommand completionHandler invoked")
                Logger.instance.debug(logTag, "$localCommand END")
            }
        }
    }

    // Reads current OBD2 DTCs through obdReader and, on success with data, uploads them with
    // sendObdData under the given deviceId. The handler always receives the read result, whatever
    // the upload outcome.
    override fun readOBD2DTCs(deviceId: Int, completionHandler: (OBD2ReadDTCsResult) -> Unit) {
        val localCommand = "OBD2ReadDTCs"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(OBD2ReadDTCsResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                //Send the request to the command executor to execute the OBD2 read
                var result: OBD2ReadDTCsResult
                try {
                    // The reader drives the device through the shared controller while this
                    // command holds the flag.
                    result = obdReader.readDtcs(controller)
                    if (result.success) {  // Check if success
                        // The upload happens only when the read succeeded and found at least one
                        // DTC; an empty read is returned without any network call.
                        if (!result.data.isEmpty()) {  // Check if there is DTC data
                            // Call REST API to send data to cloud
                            val obdDTCResponse = dtcUploader.sendObdData(this.accessToken, this.token, deviceId, result.data, 1)
                            Logger.instance.debug(logTag, "OBDDTCResponse: " + obdDTCResponse.success)

                            // The upload outcome is only logged. The read result still goes to the
                            // client even if the upload failed.
                            if (obdDTCResponse.success) {
                                Logger.instance.debug(logTag, "OBDDTCResponse: " + obdDTCResponse.result)
                            } else {
                                Logger.instance.debug(logTag, "OBDDTCResponse: " + obdDTCResponse.message)
                            }
                        } else {
                            // nothing to send
                            Logger.instance.debug(logTag, "Empty result data. Not calling OBDDTCToCloud api")
                        }
                    } else {
                        // A failed read is replaced by a generic status key, so the reader's own
                        // error message never reaches the client.
                        result = OBD2ReadDTCsResult("ReadOBDDTC.GenericFailure")
                    }
                } catch (ce: ConnectionException) {
                    result = OBD2ReadDTCsResult("BluetoothStatus.DeviceDisconnected")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Logger.instance.error(localCommand, ex.toString())
                    result = OBD2ReadDTCsResult("ReadOBDDTC.GenericFailure")
                }

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Send completion handler the data or failure
                completionHandler.invoke(result)
                Logger.instance.debug(logTag, "$localCommand END")
            }
        }
    }

    // Later commands read the new tokens from these fields, and the controller gets them too. A
    // command already running may have read the old values.
    override fun updateCredentials(accessToken: String, token: String) {
        this.accessToken = accessToken
        this.token = token
        controller.updateTokens(accessToken, token)
    }

    // Does not scan while the controller is connecting or reconnecting; the client only gets an
    // IdleIsConnecting status. In every other state the link is dropped, the busy flag cleared and
    // the seen-names list reset before the scan starts.
    override fun startScanning(scanTimeout: Long){
        val state = controller.refreshConnectionStatus()

        when (state) {
            ConnectionStatus.Connecting, ConnectionStatus.Reconnecting -> scanningStatusHandler.invoke(DeviceScanningStatus(ScanningStatus.IdleIsConnecting))
            else -> {
                // disconnect also clears commandInProgress, so starting a scan cancels the
                // reservation of any command in progress.
                this.disconnect()
                // Cleared so devices reported in an earlier scan are reported again in this one.
                foundDeviceNames.clear()
                scanner.startScan(scanTimeout)
            }
        }
    }

    // Calls refreshConnectionStatus twice, once to log and once to build the result, so the two
    // values can differ if the state changes in between.
    override fun getConnectionStatus(): DeviceConnectionStatus {
        Logger.instance.debug(logTag, "Device Manager Connected State: " + controller.refreshConnectionStatus())
        return DeviceConnectionStatus(controller.refreshConnectionStatus())
    }

    // Runs a DTC script that needs a valid VIN. The VIN is read first and the script runs only if
    // the read succeeded with a non-null VIN; any other outcome returns a failure with a count of
    // 0.
    override fun executeScriptDTCs(deviceIdentifier: String, scriptId: Int, completionHandler: (ScriptDTCsResult) -> Unit) {
        val localCommand = "ScriptDTCs"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(ScriptDTCsResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.info(logTag, "$localCommand START")

            // Execute the task
            thread {
                //Send the request to the command executor to execute the DTC Script
                var result: ScriptDTCsResult
                try {
                    // Try to read the VIN
                    Logger.instance.info(logTag, "$localCommand - Trying to read VIN")
                    // readVinSafely never throws, so VIN failures reach the branches below and not
                    // the catches at the end.
                    val vinReadResult = readVinSafely(localCommand)
                    Logger.instance.info(logTag, "$localCommand - Read VIN result: ${vinReadResult.success}")

                    if (!vinReadResult.success || vinReadResult.vin == null) {
                        // The read succeeded but gave no VIN: reported as an invalid-VIN result
                        // instead of a communication error.
                        if (vinReadResult.success) {
                            val message = "$localCommand - Error reading VIN. " + vinReadResult.vinStatus
                            Logger.instance.error(logTag, message)
                            result = ScriptDTCsResult("ExecuteDTCScriptResult.VINNotValid", 0, BaseError.VINReadNotPresentOrInvalid)
                        } else {
                            val message = "$localCommand - " + vinReadResult.errorMessage
                            Logger.instance.error(logTag, message)
                            // The VIN read failed, so its own message and error type are passed
                            // through unchanged.
                            result = ScriptDTCsResult(vinReadResult.errorMessage, 0, vinReadResult.errorType)
                        }
                    } else {
                        // Success dumping the DTCs
                        val vin = vinReadResult.vin
                        Logger.instance.info(logTag, "$localCommand - Executing DTC Script")
                        // The non-null assertion is backed by the check above. The script receives
                        // the stored tokens, customer id and API key along with the controller.
                        result = dtcUploader.executeDtcScript(accessToken, token, controller, vin!!, deviceIdentifier, customerId, apiKey, scriptId)

                        if (result.success) {
                            Logger.instance.info(logTag, "$localCommand - Successfully executed DTC Script")
                        } else {
                            Logger.instance.error(logTag, "$localCommand - Error executing script. " + result.errorMessage)
                        }
                    }
                } catch (exc: ConnectionException) {
                    Logger.instance.error("ExecuteDTCScript", "Device disconnected while executing DTC Scripts.")
                    // A disconnection during the script gives a count of 0 and no error type. Any
                    // partial progress is not reported.
                    result = ScriptDTCsResult("BluetoothStatus.DeviceDisconnected", 0)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Logger.instance.error("ExecuteDTCScript", "Error executing DTC Scripts. $ex")

                    result = ScriptDTCsResult("ExecuteDTCScriptResult.GenericError", 0)
                }

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Send completion handler the data or failure
                completionHandler.invoke(result)
                Logger.instance.info(logTag, "$localCommand - completionHandler invoked")
                Logger.instance.info(logTag, "$localCommand END")
            }
        }
    }

    // Reads live values for the requested PIDs. It fetches the device's available PID list with
    // descriptions, keeps the requested ones, sizes a timeout from their descriptions, reads them
    // in one request and decodes the packed reply into ParameterData.
    override fun readParameters(filterPIDs: Array<Int>, completionHandler: (ParametersReadResult) -> Unit) {
        val localCommand = "ParametersRead"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(ParametersReadResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.info(logTag, "$localCommand START")

            // Execute the task
            thread {
                var result: ParametersReadResult
                try {
                    // Check if the PIDs are available and get information about them
                    val availableParametersResult = requestAvailableParameters(localCommand)
                    // Check if success
                    if (availableParametersResult.success) {

                        Logger.instance.info(logTag, "$localCommand - PID data was available, extracting specific PIDs")   //Process successful, now filter the PIDs in the Request
                        val parametersDescription = availableParametersResult.parameters

                        val filteredPidDescriptions = ArrayList<ParameterDescription>()
                        for (availablePidDescription in parametersDescription) {
                            // Filter not requested PIDs
                            if (filterPIDs.isEmpty()) {
                                filteredPidDescriptions.add(availablePidDescription)
                            } else if (filterPIDs.contains(availablePidDescription.pid)) {
                                filteredPidDescriptions.add(availablePidDescription)
                            }
                        }

                        //Read parameter values for all available PIDs
                        Logger.instance.info(logTag, "$localCommand - Found " + filteredPidDescriptions.size + ", calculating timeout")
                        // Each selected PID adds twice its description's timeout, plus a fixed
                        // 1500. Example: timeouts 100, 200 and 300 give 200 + 400 + 600 + 1500 =
                        // 2700.
                        var totalTimeout = 0
                        for (pidDescription in filteredPidDescriptions) {
                            totalTimeout += (pidDescription.timeout * 2)
                        }
                        totalTimeout += 1500
                        Logger.instance.info(logTag, "$localCommand - Total requested PID timeout: $totalTimeout")

                        Logger.instance.info(logTag, "$localCommand - Requesting parameter data")
                        // Request order follows the device's available list, not the order of
                        // filterPIDs.
                        var pidsRequest = ArrayList<Int>(filteredPidDescriptions.size)
                        for (pidDescription in filteredPidDescriptions) {
                            pidsRequest.add(pidDescription.pid)
                        }

                        // Fetch data from device
                        val commandResponse = controller.readPids(pidsRequest.toIntArray(), totalTimeout)

                        if (commandResponse.IsSuccess) {
                            Logger.instance.info(logTag, "$localCommand - Parameter data returned, extracting details")

                            val parameters = ArrayList<ParameterData>()
                            // The reply holds 7-byte records after three leading bytes: two bytes
                            // of PID, four bytes of scaled value, one byte of error code. Example:
                            // 17 bytes give records at 3–9 and 10–16. A 16-byte reply makes the
                            // second subList throw, which becomes a generic failure.
                            for (i in 3 until commandResponse.data.size step 7) {
                                val dataBytes = commandResponse.data.subList(i, i + 7)

                                val pid = HexUtils.readUInt(dataBytes.subList(0, 2))
                                val scaledValue = HexUtils.readUInt(dataBytes.subList(2, 6))
                                val errorCodeInt = HexUtils.readUInt(dataBytes.subList(6, 7))

                                // Map Error Code
                                var errorCode = ParameterErrorCode.values().firstOrNull {
                                    it.code == errorCodeInt
                                } ?: ParameterErrorCode.UnknownError

                                // Find the parameter description
                                val pidDescription = filteredPidDescriptions.firstOrNull {
                                    it.pid == pid
                                }
                                if (pidDescription == null) {
                                    Logger.instance.error(logTag, "Something is wrong, could not find description for PID $pid")
                                    continue
                                }

                                // Add PID data to response
                                parameters.add(
                                        ParameterData(pidDescription, scaledValue, errorCode)
                                )
                            }

                            val parametersArray = parameters.toTypedArray()
                            result = ParametersReadResult(parametersArray)
                        } else {
                            // As with the available-PID request, a missing configuration file is
                            // reported with its own error type.
                            if (commandResponse.errorCode == CommandResponseCode.MissingConfigFile) {
                                result = ParametersReadResult("ParametersRequestStatus.ConfigFileNotAvailable", BaseError.ConfigFileNotAvailable)
                            } else {
                                Logger.instance.error(localCommand, "Could not read parameter data. Device response " + commandResponse.NAK + " " + HexUtils.formatHex(HexUtils.toHex(commandResponse.data)))//Log the error

                                result = ParametersReadResult("ParametersRequestStatus.GenericFailure")
                            }

                            Logger.instance.error(logTag, "$localCommand - " + result.errorMessage)
                        }
                    } else {    //Error
                        Logger.instance.error(logTag, "$localCommand - " + availableParametersResult.errorMessage)

                        // The failure from requestAvailableParameters, including its error type,
                        // is passed to the client unchanged.
                        result = ParametersReadResult(availableParametersResult.errorMessage, availableParametersResult.errorType)
                    }
                } catch (ce: ConnectionException) {
                    result = ParametersReadResult("BluetoothStatus.DeviceDisconnected")
                } catch (e: Exception) {
                    result = ParametersReadResult("ParametersRequestStatus.GenericFailure")
                    e.printStackTrace()
                    Logger.instance.error(logTag, "$localCommand - $e") //Log the error
                }

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Send completion handler the data or failure
                completionHandler.invoke(result)
                Logger.instance.info(logTag, "$localCommand END")
            }
        }
    }

    // Reads ignition status directly through the controller. The busy, disconnected and generic
    // failures each come back as an IgnitionReadStatusResult.
    override fun readIgnitionStatus(completionHandler: (IgnitionReadStatusResult) -> Unit) {
        val localCommand = "IgnitionReadStatus"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(IgnitionReadStatusResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                var result: IgnitionReadStatusResult
                try {
                    Logger.instance.debug(logTag, "$localCommand Requesting Ignition Status")
                    result = controller.readIgnitionStatus()
                    Logger.instance.debug(logTag, "$localCommand Ignition Status read: ${result.success}")

                } catch (ex: ConnectionException) {
                    result = IgnitionReadStatusResult("BluetoothStatus.DeviceDisconnected")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Logger.instance.error(localCommand, ex.toString())
                    result = IgnitionReadStatusResult("ReadIgnitionStatus.GenericFailure")
                }

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Send completion handler the data or failure
                completionHandler.invoke(result)
                Logger.instance.debug(logTag, "$localCommand completionHandler invoked")
                Logger.instance.debug(logTag, "$localCommand END")
            }
        }
    }

    // Replaces all three client handlers. Scanner callbacks and worker threads read these fields
    // when they fire, so events after this call go to the new handlers.
    override fun setCallbacks(deviceScanningStatusChangeHandler: (DeviceScanningStatus) -> Unit,
                              deviceDiscoveredHandler: (NebulaDevice) -> Unit,
                              deviceConnectionStatusChangeHandler: (DeviceConnectionStatus) -> Unit) {
        this.scanningStatusHandler = deviceScanningStatusChangeHandler
        this.deviceDiscoveredHandler = deviceDiscoveredHandler
        this.connectionStatusHandler = deviceConnectionStatusChangeHandler
    }

    // Same flow as readOBD2DTCs but for historic DTCs: read through obdReader, upload only
    // non-empty successful results with a different final argument to sendObdData, and report
    // failures under the ReadHistoricOBDDTC keys.
    override fun readHistoricDTCs(deviceId: Int, completionHandler: (OBD2ReadDTCsResult) -> Unit) {
        val localCommand = "OBD2ReadHistoricDTCs"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(OBD2ReadDTCsResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                var result: OBD2ReadDTCsResult
                try {
                    // Uses the historic-DTC read on the shared controller while this command holds
                    // the flag.
                    result = obdReader.readHistoricDtcs(controller)
                    if (result.success) {
                        if (!result.data.isEmpty()) {

                            //Call REST API to send data to cloud
                            val obdDTCResponse = dtcUploader.sendObdData(this.accessToken, this.token, deviceId, result.data, 4)
                            Logger.instance.debug(logTag, "OBDHistoricDTCResponse: " + obdDTCResponse.success)

                            if (obdDTCResponse.success) {
                                Logger.instance.debug(logTag, "OBDHistoricDTCResponse: " + obdDTCResponse.result)
                            } else {
                                Logger.instance.debug(logTag, "OBDHistoricDTCResponse: " + obdDTCResponse.message)
                            }

                        } else {
                            // nothing to send
                            Logger.instance.debug(logTag, "Empty result data. Not calling OBDDTCToCloud api")
                        }
                    } else {
                        // The reader's own failure result is replaced by a generic status key.
                        result = OBD2ReadDTCsResult("ReadHistoricOBDDTC.GenericFailure")
                    }
                } catch (conExc: ConnectionException) {
                    result = OBD2ReadDTCsResult("BluetoothStatus.DeviceDisconnected")
                } catch (excep: Exception) {
                    excep.printStackTrace()
                    Logger.instance.error(localCommand, excep.toString())
                    result = OBD2ReadDTCsResult("ReadHistoricOBDDTC.GenericFailure")
                }

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Send completion handler the data or failure
                completionHandler.invoke(result)
                Logger.instance.debug(logTag, "$localCommand END")
            }
        }
    }

    // Completes with false when busy. Otherwise it runs the firmware update with the stored
    // credentials and passes progressHandler through to firmwareUpdater, which reports progress
    // itself.
    override fun startFirmwareUpdate(progressHandler: (FirmwareProgress) -> Unit,
                                     completionHandler: (Boolean) -> Unit) {

        val localCommand = "StartFirmwareUpdate"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(false)
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                var result: Boolean
                try {
                    // Blocks this worker thread for the whole update; the flag stays set until it
                    // returns or throws.
                    result = firmwareUpdater.updateFirmware(controller, this.accessToken, this.token, customerId, apiKey, progressHandler)
                } catch (e: Exception) {
                    // Every exception, disconnection included, collapses to false, so the client
                    // cannot tell why the update failed.
                    result = false
                }

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                completionHandler.invoke(result)
                Logger.instance.debug(logTag, "$localCommand - completionHandler invoked")
                Logger.instance.debug(logTag, "$localCommand - END")
            }
        }
    }

    // Resets the device's configuration file through configFileManager. The busy, disconnected and
    // generic failures each come back as a ConfigurationFileEraseResult.
    override fun eraseConfigFile(completionHandler: (ConfigurationFileEraseResult) -> Unit) {
        val localCommand = "ConfigurationFileErase"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(ConfigurationFileEraseResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            // Reserve so that other commands cannot be completed
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                var result: ConfigurationFileEraseResult
                try {
                    Logger.instance.debug(logTag, "$localCommand - Requesting Config File Reset")
                    result = configFileManager.resetConfigFile(controller)
                    Logger.instance.debug(logTag, "$localCommand - Config File Reset: ${result.success}")

                } catch (ex: ConnectionException) {
                    result = ConfigurationFileEraseResult("BluetoothStatus.DeviceDisconnected")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Logger.instance.error(localCommand, ex.toString())
                    result = ConfigurationFileEraseResult("EraseConfigFile.GenericFailure")
                }

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Send completion handler the data or failure
                completionHandler.invoke(result)
                Logger.instance.debug(logTag, "$localCommand completionHandler invoked")
                Logger.instance.debug(logTag, "$localCommand END")
            }
        }
    }

    // Public wrapper around readVinSafely that adds the busy check and the worker thread. It
    // always completes with a VINReadResult.
    override fun readVin(completionHandler: (VINReadResult) -> Unit) {
        val localCommand = "VINRead"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(VINReadResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            // Reserve in case other commands come in while we are perfoming this one
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            // Execute the task
            thread {
                // readVinSafely already maps exceptions, so no try block is needed here.
                val result = readVinSafely(localCommand)

                // Reset the flag so that future commands can be processed
                commandInProgress.set(false)

                // Send completionHandler the data or failure
                completionHandler.invoke(result)

                Logger.instance.debug(logTag, "$localCommand - completionHandler called")
                Logger.instance.debug(logTag, "$localCommand - END")
            }
        }
    }

    override fun disconnect(){
        commandInProgress.set(false)
        controller.disconnect()
    }

    override fun stopScanning() {
        scanner.stopScan()
        foundDeviceNames.clear()
    }

    override fun removeDevice(device: BluetoothDevice) {
        Logger.instance.info("BLEScan", "Removing device from collection: " + device.name)
        foundDeviceNames.remove(device.name)
    }

    // Installs the configuration file only when the firmware state allows it. It reads tool info,
    // and if the firmware status is neither OK nor Invalid it closes previous programming and
    // reads tool info again. It then installs with the stored credentials, and finally turns any
    // disconnection or error into a failure result.
    override fun downloadConfigFile(resetFirst: Boolean,
                                    deviceIdentifier: String,
                                    forceInstall: Boolean,
                                    verifyData: Boolean,
                                    progressUpdate: (InstallConfigFileProgressEnum) -> Unit,  //Progress updates
                                    completionHandler: (ConfigurationFileDownloadResult) -> Unit) {
        val localCommand = "ConfigurationFileDownload"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(ConfigurationFileDownloadResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            commandInProgress.set(true)
            Logger.instance.info(logTag, "$localCommand START")
            thread {
                // Three pieces of state carry the outcome across the stages. result is null only
                // while the firmware check has not decided. disconnected and generalError record
                // failures that skip later stages and choose the final error.
                var result: ConfigurationFileDownloadResult? = null
                var disconnected = false
                var generalError: Exception? = null
                var deviceSerialNumberStr: String? = null

                try {
                    Logger.instance.info(logTag, "Reading Device Serial Number")
                    val tooInfo = toolInfo
                    // OK firmware gives a plain result whose success flag lets the install stage
                    // below proceed.
                    if (tooInfo.firmwareStatus == FirmwareStatusType.OK) {
                        deviceSerialNumberStr = tooInfo.serialNumber
                        Logger.instance.debug(logTag, "Device Serialnumber - $deviceSerialNumberStr")
                        result = ConfigurationFileDownloadResult()
                    } else if (tooInfo.firmwareStatus == FirmwareStatusType.Invalid) {
                        // Invalid firmware stops here with WrongFirmwareStatus; the install stage
                        // is skipped because this result is not a success.
                        result = ConfigurationFileDownloadResult("InstallConfigFile.WrongFirmwareStatus", 0)
                    }
                } catch (ce: ConnectionException) {
                    disconnected = true
                } catch (e: Exception) {
                    generalError = e
                }

                // Firmware neither OK nor Invalid: close previous programming and check again
                if (result == null && !disconnected && generalError == null) {
                    // Reached only when the first read gave a status other than OK or Invalid and
                    // nothing failed. Previous programming is closed and the tool info is read
                    // again.
                    try {
                        firmwareUpdater.closeProgramming(controller)
                        val toolInfo = toolInfo
                        // It fails only if the status is still not OK and the serial number is
                        // blank. Example: a non-OK status with a non-blank serial number proceeds
                        // to the install.
                        if (toolInfo.firmwareStatus != FirmwareStatusType.OK && toolInfo.serialNumber.isBlank()) {
                            result = ConfigurationFileDownloadResult("InstallConfigFile.WrongFirmwareStatus", 0)
                        } else {
                            deviceSerialNumberStr = toolInfo.serialNumber
                            Logger.instance.debug(logTag, "Device Serialnumber - $deviceSerialNumberStr")
                            result = ConfigurationFileDownloadResult()
                        }
                    } catch (e: Exception) {
                        // Any exception here, disconnection included, is reported as
                        // WrongFirmwareStatus and not as a disconnect.
                        result = ConfigurationFileDownloadResult("InstallConfigFile.WrongFirmwareStatus", 0)
                    }
                }

                //If next operation failed with communication error , no need to do anything here,
                if (disconnected || generalError != null) {
                    //Do nothing
                } else {
                    try {
                        // Non-null here: if neither failure flag is set, the first read or the
                        // retry block assigned result.
                        if (result!!.success) {
                            Logger.instance.info(logTag, "$localCommand - Requesting download of Config File")

                            // Replaces the go-ahead result with the installer's own result, which
                            // is what the client receives if no exception follows.
                            result = configFileManager.installConfigFile(controller, resetFirst, deviceIdentifier, customerId, apiKey, this.accessToken, this.token, forceInstall, verifyData, progressUpdate)
                            Logger.instance.info(logTag, "$localCommand - Config File downloaded: ${result!!.success}")
                        }

                    } catch (ex: ConnectionException) {
                        disconnected = true
                    } catch (ex: Exception) {
                        generalError = ex
                    }

                }


                // A disconnection in either the first stage or the install takes precedence over a
                // general error when choosing the final result.
                if (disconnected) {
                    Logger.instance.error(logTag, "Device disconnected while installing Config file.")
                    result = ConfigurationFileDownloadResult("BluetoothStatus.DeviceDisconnected", 0)
                } else if (generalError != null) {
                    generalError.printStackTrace()
                    Logger.instance.error(logTag, "Error installing Config file. $generalError")
                    result = ConfigurationFileDownloadResult("InstallConfigFile.GenericFailure", 0)
                } else {
                    //Do nothing result already set
                }

                commandInProgress.set(false)
                // Non-null on every path: each failure branch above assigns result, and the
                // success paths set it earlier.
                completionHandler.invoke(result!!)
                Logger.instance.info(logTag, "$localCommand completionHandler invoked")
                Logger.instance.info(logTag, "$localCommand END")
            }
        }
    }

    // Same flow as readOBD2DTCs but for pending DTCs: read through obdReader, upload only
    // non-empty successful results with a different final argument to sendObdData, and report
    // failures under the ReadPendingOBDDTC keys.
    override fun readPendingDTCs(deviceId: Int, completionHandler: (OBD2ReadDTCsResult) -> Unit) {
        val localCommand = "OBD2ReadPendingDTCs"
        if (commandInProgress.get()) {
            reportBusy()
            completionHandler.invoke(OBD2ReadDTCsResult(BaseError.DevicePreviousCommandInProgress))
        } else {
            commandInProgress.set(true)
            Logger.instance.debug(logTag, "$localCommand START")

            thread {
                var result: OBD2ReadDTCsResult
                try {
                    result = obdReader.readPendingDtcs(controller)   //Send the request to the command executor to execute the OBD2 read

                    if (result.success) {
                        if (!result.data.isEmpty()) {

                            //Call REST API to send data to cloud
                            val obdDTCResponse = dtcUploader.sendObdData(this.accessToken, this.token, deviceId, result.data, 5)
                            Logger.instance.debug(logTag, "OBDPendingDTCResponse: " + obdDTCResponse.success)

                            if (obdDTCResponse.success) {
                                Logger.instance.debug(logTag, "OBDPendingDTCResponse: " + obdDTCResponse.result)
                            } else {
                                Logger.instance.debug(logTag, "OBDPendingDTCResponse: " + obdDTCResponse.message)
                            }

                        } else {
                            // nothing to send
                            Logger.instance.debug(logTag, "Empty result data. Not calling OBDDTCToCloud api")
                        }
                    } else {
                        // The reader's own failure is replaced by a generic status key.
                        result = OBD2ReadDTCsResult("ReadPendingOBDDTC.GenericFailure")
                    }
                } catch (ce: ConnectionException) {
                    result = OBD2ReadDTCsResult("BluetoothStatus.DeviceDisconnected")
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Logger.instance.error(localCommand, ex.toString())
                    result = OBD2ReadDTCsResult("ReadPendingOBDDTC.GenericFailure")
                }
                commandInProgress.set(false)
                completionHandler.invoke(result)
                Logger.instance.debug(logTag, "$localCommand END")
            }
        }
    }
    /**
     * Used to analyse supplied VIN and return info about the vehicle made
     *
     * @param accessToken
     * The current auth token
     * @param VIN
     * VIN to be analysed
     * @param NC1701SerialNumber
     * NC1701 Serial Number
     * @param scannedSerialNumber
     * Scanner Serial Number
     * @param bleConnectUUID
     * Device UUID
     * @param forceRefresh
     * Set to force a refresh of data for the VIN
     */
    override fun analyseVin (accessToken: String, token: String, VIN: String, NC1701SerialNumber: String, scannedSerialNumber: String, bleConnectUUID: String, forceRefresh: Boolean) : ResponseWrapper<AnalyseVINResponse> {
        // Synchronous and not guarded by commandInProgress. It uses the tokens passed in, not the
        // stored ones.
        return api.analyseVin(accessToken, token, VIN, NC1701SerialNumber, scannedSerialNumber, bleConnectUUID, forceRefresh)
    }

    // Direct synchronous call to the remote API with the caller's tokens; no device traffic is
    // involved.
    override fun healthCheckOpen(accessToken: String, token: String, troubleShootTaskId: Int): ResponseWrapper<HealthCheckOpenResponse> {
        return api.openHealthCheck(accessToken, token, troubleShootTaskId)
    }

    // Answered by the controller directly, without the busy flag or the live request made by the
    // toolInfo property.
    override fun getDeviceToolInfo(): ToolInfo? {
        return controller.getToolInfo()
    }

    // Closes the health check through the remote API with the given end value, synchronously on
    // the caller's thread.
    override fun healthCheck(accessToken: String, token: String, troubleShootTaskId: Int, endHealthCheck: Int): ResponseWrapper<HealthCheckResponse> {
        return api.closeHealthCheck(accessToken, token, troubleShootTaskId, endHealthCheck)
    }

    // Sends a ReadResult to the remote API with explicit tokens. sendParameters calls this with
    // the stored tokens.
    override fun submitReadResult(accessToken: String, token: String, troubleShootTaskId: Int, readResult: ReadResult): ResponseWrapper<HealthCheckResponse> {
        return api.processTelematicsData(accessToken,token, troubleShootTaskId,readResult)
    }

    // Connects through the controller with the caller's listener, bypassing the busy flag and the
    // scan-stop and disconnect steps that connectDevice performs.
    override fun connectDeviceWithListener(device: BluetoothDevice, statusListener: (Boolean, BluetoothDevice) -> Unit) {
        controller.connectWithListener(device, statusListener)

    }

    // Uses the tokens stored by init or updateCredentials, so callers need not pass credentials.
    override fun sendParameters(troubleShootTaskId: Int, readResult: ReadResult): ResponseWrapper<HealthCheckResponse> {
        return submitReadResult(this.accessToken, this.token, troubleShootTaskId, readResult)
    }

    // Passes the message straight to the controller without checking the busy flag, so it can
    // interleave with a running command.
    override fun sendRawMessage(message: String): Boolean {
       return controller.sendMessage(message)
    }

    // Synchronous remote call with the caller's tokens, independent of any device connection.
    override fun listSerialNumbers(accessToken: String, token: String): ResponseWrapper<ListSerialNumberResponse> {
        return api.listSerialNumbers(accessToken, token)
    }

    // endregion
}
