/*
 * Runs a session with a Bluetooth diagnostic tool as a started service. Callers use the
 * companion's static helpers, which put tokens and ids in companion fields and send an action
 * intent; onStartCommand dispatches that intent to scan, connect, device-read or cloud-request
 * methods. A shared DeviceApi does the work and answers through onScanStatusChange,
 * onDeviceDiscovered, onConnectionStateChange and per-request callbacks, whose outcomes go out as
 * broadcasts. A background read is a chain of those callbacks, each step continuing only while
 * isSdkReadyAndReading holds. Three CountDownTimers drive it: two self-restarting five-minute
 * timers and a keep-alive countdown that disconnects the tool when it ends.
 */
package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.Parcelable
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.galradex.nebualasdk.Data.APIResults.AnalyseVINResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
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
import com.galradex.nebualasdk.Data.SDKResults.ParametersReadResult
import com.galradex.nebualasdk.Data.SDKResults.ReadParameterData
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCsResult
import com.galradex.nebualasdk.Data.SDKResults.VINReadResult
import com.galradex.nebualasdk.Data.ToolInfo
import com.galradex.nebualasdk.Data.Values.BaseError
import com.galradex.nebualasdk.Data.Values.IgnitionStatus
import com.galradex.nebualasdk.Data.Values.InstallConfigFileProgressEnum
import com.galradex.nebualasdk.Data.Values.MotionStatus
import com.galradex.nebualasdk.Data.Values.ScanningStatus
import com.galradex.nebualasdk.Data.forNC1701SN
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckCloseRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckOpenRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckTelematicsDataRequest
import com.octo.mbcd.consumer.api.requestobject.LogBackgroundReadingRequest
import com.octo.mbcd.consumer.api.status_response.AnalyseVINStatus
import com.octo.mbcd.consumer.api.status_response.ResponseMessage
import com.octo.mbcd.consumer.core.MBCDApplication
import com.octo.mbcd.consumer.core.location_service.DetectionActivitiesService
import com.octo.mbcd.consumer.utils.BTResetService
import app.ble.DeviceApi
import app.ble.Logger
import app.ble.NebulaDeviceManager
import app.datetime.ActivityUtils
import app.datetime.ConsumerPreferences
import listener.ConnectionListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import java.io.Serializable
import java.util.ArrayList
import kotlin.concurrent.thread

/**
 * Most state lives in the companion object, so it is shared by every instance the system creates.
 * Each callback passed to DeviceApi is a bound reference to one instance, which is why
 * initNebulaSdk and ACTION_RESTART register the callbacks again. The background chain runs
 * ignition, VIN, VIN analysis, then from a parameter result through the three OBD DTC reads, DTC
 * execution, closing the health check and logging the reading. An error broadcast at any step
 * clears readingInBackground through broadcastStatus, which ends the chain.
 */
class EasyDiagConnectionService : Service() {

    private val tag = EasyDiagConnectionService::class.java.simpleName
    /**
     * Returned from onBind. LocalBinder declares no members, so a bound client gets no reference
     * to the service through it.
     */
    private val binder = LocalBinder()

    /**
     * onStartCommand replaces this only with a non-empty list extra and sets an empty list when it
     * is still null. After the first intent that carries an action, it is null only if
     * setSerialNumberList assigns null.
     */
    private var serialNumberList: ArrayList<SerialNumberModel>? = null
    /**
     * The tool claimed by tryToConnect. While it is set, tryToConnect claims no other device.
     * ACTION_CONNECT_DEVICE sets it before connecting. disconnectDevice and the Disconnected
     * callback move it into previousDevice.
     */
    private var connectedDevice: NebulaDevice? = null
    /**
     * Filled on disconnect so that the Reconnecting callback can restore connectedDevice when it
     * is empty.
     */
    private var previousDevice: NebulaDevice? = null
    /**
     * When true, discovery matches only targetSerialNumber instead of every serial in the list.
     * stopScanBle, any idle scan status and handleToolInfo reset it to false.
     */
    private var specificSnSearch: Boolean = false
    /**
     * Set by ACTION_RESTART when no DeviceApi existed. It makes tryToConnect connect at once and
     * makes the Connected branch defer tool-info handling. That branch clears it after one
     * connection.
     */
    private var backgroundEnabledFlag: Boolean = false
    /**
     * Gates the firmware-version query in startFirmwareCheck. When false, that method goes
     * straight to the ignition read.
     */
    private var firmwareCheckNeeded: Boolean = false
    /**
     * True while a connection came up with empty command data, so handleToolInfo was deferred.
     * handleToolInfo clears it, and ToolInfoHandler checks it to finish the deferred handling.
     */
    private var commandDataMissing: Boolean = false

    override fun onBind(intent: Intent?): IBinder {
        Logger.debug(tag, "onBind")
        return binder
    }

    /**
     * The three timers are companion fields, so each is built only when null. A recreated instance
     * reuses the timers already running. ACTION_STOP_SERVICE nulls them so that the next onCreate
     * builds fresh ones.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.debug(tag, "onCreate")
        if (keepAliveTimer == null) {
            // Thirty seconds: once started and not cancelled, this countdown disconnects the tool
            // in onFinish.
            keepAliveTimer = KeepConnectionTimer(30000L)
        }
        if (backgroundReadTimer == null) {
            // Counts down 300000 ms with one-second ticks. Every five minutes it may begin a
            // background read, then restarts itself.
            backgroundReadTimer = object : CountDownTimer(300000L, 1000L) {
                override fun onFinish() {
                    // If a chain is already running, the read is skipped, but the timer still
                    // restarts below.
                    if (!readingInBackground) {
                        val v = "1.5.3 (build:61; " + ApiRepository.getOsVersion() + ") on " + ApiRepository.getDeviceName()
                        Logger.debug("INFO", "Starting background scan with v.$v")
                        // A connected tool is read directly after the token is checked. Otherwise
                        // the read goes back through ACTION_READ_BACKGROUND, with the stored list
                        // when one exists or an empty list when it does not.
                        if (getConnectedDevice() != null) {
                            readingInBackground = true
                            // A failed token check stops reading, which also starts the disconnect
                            // countdown when a tool is connected. Each collected value starts the
                            // ignition read, the first step of the chain.
                            CoroutineScope(Dispatchers.IO).launch {
                                ApiRepository(ApiService.create())
                                    .validateToken(CommonRequest(token), true)
                                    .catch { stopBackgroundReading() }
                                    .collect { requestReadIgnition() }
                            }
                        } else if (getSerialNumberList() != null) {
                            // The "BG" origin reaches onStartCommand as the FROM extra.
                            readBackground(
                                this@EasyDiagConnectionService,
                                accessToken,
                                token,
                                getSerialNumberList()!!,
                                "BG"
                            )
                        } else {
                            readBackground(this@EasyDiagConnectionService, accessToken, token, from = "BG")
                        }
                    }
                    // Calling start() from onFinish makes the timer repeat until
                    // ACTION_STOP_READ_BACKGROUND, a Disconnected callback or ACTION_STOP_SERVICE
                    // cancels it.
                    start()
                }

                override fun onTick(p0: Long) {
                    // Every tick re-enables background reading, so the flag turns true within a
                    // second of the timer starting. The stop paths cancel the timer before they
                    // set the flag false.
                    backgroundReadEnabled = true
                }
            }
        }

        if (idleScanTimer == null) {
            // Every five minutes, while the service is idle, this timer searches for a known tool
            // by its stored address, then restarts itself.
            idleScanTimer = object : CountDownTimer(300000L, 1000L) {
                override fun onFinish() {
                    // Runs only when no chain is running, no tool is connected and background
                    // reading is not enabled.
                    if (!readingInBackground && !deviceConnected && !backgroundReadEnabled) {
                        // The last background read must be more than five minutes old, and
                        // lastScanTime at least five minutes in the past.
                        if (!isBackgroundFresh() && lastScanTime <= System.currentTimeMillis() - 300000L) {
                            // Pairs each serial with its stored address and drops serials with a
                            // blank address. Example: S1→A1, S2→"", S3→A3 gives [(A1,S1),
                            // (A3,S3)].
                            val addresses = (getSerialNumberList()?.mapNotNull { p ->
                                val address = ConsumerPreferences(this@EasyDiagConnectionService)
                                    .getMacAddress(p.scannedSerialNumber)
                                if (address.isBlank()) {
                                    null
                                } else {
                                    Pair(address, p)
                                }
                            } ?: listOf()).toList()
                            if (addresses.isEmpty()) {
                                Logger.debug("BLE", "Background search not executed: no serial number available")
                            } else {
                                // The adapter turns a stored address string into a BluetoothDevice
                                // for searchDevice.
                                val m = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                                // Tries the stored addresses one by one, starting from the last
                                var index = addresses.size
                                // Declared first with a no-op so that the lambda assigned next can
                                // pass itself to searchDevice. The closure captures the var, so it
                                // sees the reassigned value.
                                var searchCallback: (Boolean?, BluetoothDevice) -> Unit = { _, _ -> }
                                searchCallback = { found, foundDevice ->
                                    if (found == true) {
                                        // A found device is handed to discovery together with the
                                        // serial stored for the address now being tried.
                                        onDeviceDiscovered(
                                            NebulaDevice(foundDevice, addresses[index - 1].second.scannedSerialNumber)
                                        )
                                    } else {
                                        // Walks backwards. With two pairs, index 2 tries the
                                        // second address, a miss drops index to 1 and tries the
                                        // first, and a second miss reaches 0 and stops without any
                                        // broadcast.
                                        index--
                                        if (index > 0) {
                                            val next = m.adapter.getRemoteDevice(addresses[index - 1].first)
                                            deviceApi?.searchDevice(next, searchCallback)
                                        }
                                    }
                                }
                                // The first search uses the last pair, matching the starting value
                                // of index.
                                val device = m.adapter.getRemoteDevice(addresses[index - 1].first)
                                deviceApi?.searchDevice(device, searchCallback)
                            }
                        }
                    }
                    // Restarts whether or not a search ran.
                    start()
                }

                override fun onTick(p0: Long) {
                    // Nothing
                }
            }
        }
    }

    /**
     * Only logs. The companion's timers, DeviceApi and flags are not cleared here, so they outlive
     * this instance.
     */
    override fun onDestroy() {
        Logger.debug(tag, "Destroy service - h:${this.hashCode()}")
        super.onDestroy()
    }

    /**
     * With START_STICKY the system may restart the service with a null intent. The guard below
     * skips such calls and any intent without an action, but the method still returns
     * START_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.action != null) {
            // Extras are applied before the dispatch, so every action sees the updated target
            // serial and list. A blank serial leaves the previous target in place.
            if (intent.hasExtra("SERIAL_NUMBER")) {
                val sn = intent.getStringExtra("SERIAL_NUMBER")
                if (!sn.isNullOrBlank()) {
                    targetSerialNumber = sn
                }
            }
            // An empty or missing list keeps the previous one. scanAndConnect sends an empty list
            // when its caller has none, so this is what it gets in that case.
            if (intent.hasExtra("LIST_SERIAL_NUMBER")) {
                val sn = intent.getParcelableArrayListExtra<SerialNumberModel>(
                    "LIST_SERIAL_NUMBER")
                if (!sn.isNullOrEmpty()) {
                    serialNumberList = sn
                }
            }
            if (serialNumberList == null) {
                serialNumberList = arrayListOf()
            }
            when (intent.action) {
                "ACTION_INIT" -> {
                    Logger.debug(tag, "ACTION_INIT")
                    // Starting the idle scan timer here means that a service initialised without
                    // background reading still searches for known tools every five minutes.
                    idleScanTimer?.start()
                    initNebulaSdk()
                }
                "ACTION_REFRESH_TOKEN" -> {
                    // Only an existing DeviceApi is refreshed. initNebulaSdk's else branch pushes
                    // the companion tokens that refreshToken stored just before.
                    if (deviceApi != null) {
                        initNebulaSdk()
                    }
                }
                "ACTION_CONNECT_DEVICE" -> {
                    Logger.debug(tag, "ACTION_CONNECT_DEVICE")
                    // connectedDevice is set before the connect call, so tryToConnect will not
                    // claim a different tool while this connection is set up.
                    if (intent.hasExtra("NEBULA_DEVICE")) {
                        val connectDevice = intent.getParcelableExtra<NebulaDevice>(
                            "NEBULA_DEVICE")
                        if (connectDevice != null) {
                            connectedDevice = connectDevice
                            connectToDevice(connectDevice)
                        }
                    }
                }
                "ACTION_DISCONNECT_DEVICE" -> {
                    Logger.debug(tag, "ACTION_DISCONNECT_DEVICE")
                    disconnectDevice()
                }
                "ACTION_READ_VIN" -> {
                    Logger.debug(tag, "ACTION_READ_VIN")
                    // Passing true cancels a running disconnect countdown, so the tool stays
                    // connected for the read.
                    invokeWithFlag(true, ::keepBleConnection)

                    if (deviceConnected) {
                        requestReadVin()
                    } else {
                        // restartPending makes tryToConnect connect as soon as the tool is
                        // discovered, instead of only registering it.
                        restartPending = true
                        scanBle()
                    }
                }
                "ACTION_READ_PARAMETERS" -> {
                    Logger.debug(tag, "ACTION_READ_PARAMETERS")
                    // Calls readParameters without an id list and handles the result in
                    // onReadParametersResult.
                    deviceApi?.readParameters(completionHandler = ::onReadParametersResult)
                }
                "ACTION_READ_MOTION" -> {
                    Logger.debug(tag, "ACTION_READ_MOTION")
                    requestReadMotion()
                }
                "ACTION_READ_IGNITION" -> {
                    Logger.debug(tag, "ACTION_READ_IGNITION")
                    requestReadIgnition()
                }
                "ACTION_OBD_READ_DTC" -> {
                    Logger.debug(tag, "ACTION_OBD_READ_DTC")
                    // obdRequestId was set by the companion helper just before this intent was
                    // sent. Each request method ignores the call while it is still -1.
                    requestObdReadDtc(obdRequestId)
                }
                "ACTION_OBD_READ_HISTORIC_DTC" -> {
                    Logger.debug(tag, "ACTION_OBD_READ_HISTORIC_DTC")
                    requestObdHistoricDtc(obdRequestId)
                }
                "ACTION_OBD_READ_PENDING_DTC" -> {
                    Logger.debug(tag, "ACTION_OBD_READ_PENDING_DTC")
                    requestPendingDtcs(obdRequestId)
                }
                "ACTION_EXECUTE_DTCs" -> {
                    Logger.debug(tag, "ACTION_EXECUTE_DTCs")
                    requestExecuteDtcs(obdRequestId)
                }
                "ACTION_START_FIRMWARE_UPDATE" -> {
                    Logger.debug(tag, "ACTION_START_FIRMWARE_UPDATE")
                    startFirmwareUpdate()
                }
                "ACTION_HEALTH_CHECK_TELEMATICS_DATA_API" -> {
                    Logger.debug(tag, "ACTION_HEALTH_CHECK_TELEMATICS_DATA_API")
                    // -1 when the caller gave no id. The id is echoed back as API_CALL_ID so the
                    // caller can match the response.
                    val id = intent.getIntExtra("API_CALL_ID", -1)
                    // The safe cast gives null for a missing extra or one of another type. In that
                    // case no request is made and nothing is broadcast.
                    val data: HealthCheckTelematicsDataRequest? = intent.getSerializableExtra(
                        "HEALTH_CHECK_TELEMATICS_DATA_REQUEST",
                    ) as? HealthCheckTelematicsDataRequest
                    data?.let { startHealthCheckTelematics(accessToken, it, id) }
                }
                "ACTION_LIST_SERIAL_NUMBER_API" -> {
                    Logger.debug(tag, "ACTION_LIST_SERIAL_NUMBER_API")
                    val id = intent.getIntExtra("API_CALL_ID", -1)
                    val data: String? =
                        intent.getStringExtra("LIST_SERIAL_NUMBER_REQUEST")
                    data?.let { requestSerialNumberList(accessToken, it, id) }
                }
                "ACTION_HEALTH_CHECK_OPEN_API" -> {
                    Logger.debug(tag, "ACTION_HEALTH_CHECK_OPEN_API")
                    val id = intent.getIntExtra("API_CALL_ID", -1)
                    val data: HealthCheckOpenRequest? = intent.getSerializableExtra(
                        "HEALTH_CHECK_OPEN_REQUEST",
                    ) as? HealthCheckOpenRequest
                    data?.let { requestHealthCheckOpen(accessToken, it, id) }
                }
                "ACTION_HEALTH_CHECK_CLOSE_API" -> {
                    Logger.debug(tag, "ACTION_HEALTH_CHECK_CLOSE_API")
                    val id = intent.getIntExtra("API_CALL_ID", -1)
                    val data: HealthCheckCloseRequest? = intent.getSerializableExtra(
                        "HEALTH_CHECK_CLOSE_REQUEST",
                    ) as? HealthCheckCloseRequest
                    data?.let { requestHealthCheckClose(accessToken, it, id) }
                }
                "ACTION_ANALYSE_VIN_API" -> {
                    Logger.debug(tag, "ACTION_ANALYSE_VIN_API")
                    val id = intent.getIntExtra("API_CALL_ID", -1)
                    val data: AnalyseVINRequest? = intent.getSerializableExtra(
                        "ANALYSE_VIN_REQUEST",
                    ) as? AnalyseVINRequest
                    data?.let { requestAnalyseVin(accessToken, it, id) }
                }
                "ACTION_ERASE_CONFIG_FILE" -> {
                    Logger.debug(tag, "ACTION_ERASE_CONFIG_FILE")
                    requestEraseConfigFile()
                }
                "ACTION_RESCUE_FAILED_UPDATE" -> {
                    Logger.debug(tag, "ACTION_RESCUE_FAILED_UPDATE")
                    // A missing extra counts as false, so a successful rescue reports that no
                    // update is needed.
                    val tryReset = if (intent.hasExtra("FIRMWARE_RETRY_UPDATE")) {
                        intent.getBooleanExtra(
                            "FIRMWARE_RETRY_UPDATE", false)
                    } else {
                        false
                    }
                    rescueFailedUpdate(tryReset)
                }
                "ACTION_CHECK_UPDATE_NEEDED" -> {
                    Logger.debug(tag, "ACTION_CHECK_UPDATE_NEEDED")
                    // A missing status reaches handleFirmwareStatus as null, which broadcasts that
                    // no update is needed.
                    val v = if (intent.hasExtra("FIRMWARE_VERSION")) intent.getStringExtra(
                        "FIRMWARE_VERSION")
                    else null
                    val s = if (intent.hasExtra("FIRMWARE_STATUS")) intent.getStringExtra(
                        "FIRMWARE_STATUS")
                    else null
                    handleFirmwareStatus(v, s)
                }
                "ACTION_SCAN_BLE" -> {
                    Logger.debug(tag, "ACTION_SCAN_BLE")
                    // Initialising first registers this instance's callbacks before the scan
                    // starts.
                    initNebulaSdk()
                    scanBle()
                }
                "ACTION_STOP_SCAN_BLE" -> {
                    Logger.debug(tag, "ACTION_STOP_SCAN_BLE")
                    stopScanBle()
                }
                "ACTION_SCAN_AND_CONNECT" -> {
                    Logger.debug(tag, "ACTION_SCAN_AND_CONNECT")
                    // Reset on every call, so specific-serial mode holds only when the intent asks
                    // for it. scanAndConnect asks for it when its caller passed no list.
                    specificSnSearch = false
                    if (intent.hasExtra("SPECIFIC_SN_SEARCH")) {
                        specificSnSearch = intent.getBooleanExtra("SPECIFIC_SN_SEARCH", false)
                    }
                    // Connect directly on discovery; onConnectionStateChange clears this once the
                    // tool is connected.
                    restartPending = true
                    initNebulaSdk()
                    scanBle()
                }
                "ACTION_INSTALL_CONFIG_FILE" -> {
                    Logger.debug(tag, "ACTION_INSTALL_CONFIG_FILE")
                    val needVehicleIdentify = intent.getBooleanExtra(
                        "NEED_VEHICLE_IDENTIFY", false)
                    // The result is reported through onConfigFileDownloadResult, and forceInstall
                    // stays false.
                    installConfigFile(needVehicleIdentify, true, false)
                }
                "ACTION_DELAY_READ_BACKGROUND" -> {
                    Logger.debug(tag, "ACTION_DELAY_READ_BACKGROUND")
                    // The background timer restarts from a full five minutes only while background
                    // reading is enabled. A cancelled, disabled timer stays stopped.
                    backgroundReadTimer?.cancel()
                    if (backgroundReadEnabled) {
                        backgroundReadTimer?.start()
                    }
                    // Sets the last-read time five minutes into the future. Called at time t,
                    // isBackgroundFresh stays true until t+600000 ms, and ACTION_READ_BACKGROUND
                    // skips its read until then.
                    lastBackgroundReadTime = System.currentTimeMillis() +
                            300000L
                }
                "ACTION_READ_BACKGROUND" -> {
                    Logger.debug(tag, "ACTION_READ_BACKGROUND")
                    backgroundReadEnabled = true
                    // After a boot the service starts here, before anything set the SDK up.
                    initNebulaSdk()

                    // Records in preferences that background reading is running. The stop and
                    // disconnect paths set it back to false.
                    ConsumerPreferences(this).setRunningReadBackground(true)
                    // The idle search stops, because the background timer takes over the periodic
                    // work.
                    idleScanTimer?.cancel()
                    backgroundReadTimer?.start()
                    // Reads only when the last read is more than five minutes old. For a last read
                    // at time t, a request at t+200000 ms is skipped and one at t+300001 ms runs.
                    if (lastBackgroundReadTime + 300000L < System
                            .currentTimeMillis()
                    ) {

                        // Zeroing the time, cancelling the disconnect countdown and raising
                        // readingInBackground start a new chain. While the flag is set, the
                        // background timer will not start another one.
                        lastBackgroundReadTime = 0
                        invokeWithFlag(true, ::keepBleConnection)
                        readingInBackground = true
                        // The origin affects only the log line below.
                        if (intent.hasExtra("FROM")) {
                            val from = intent.getStringExtra("FROM") ?: ""
                            if (from == "AR" ||
                                from == "AT"
                            ) {
                                val v = "1.5.3 (build:61; " +
                                        ApiRepository.getOsVersion() + ") on " +
                                        ApiRepository.getDeviceName()
                                Logger.debug("INFO", "Starting background scan with v.$v")
                            }
                        }
                        // The token is checked before any device work. A connected tool goes
                        // straight to the ignition read. Otherwise a scan runs, and because
                        // backgroundReadEnabled is true, tryToConnect connects the tool when it is
                        // found.
                        CoroutineScope(Dispatchers.IO).launch {
                            ApiRepository(ApiService.create())
                                .validateToken(CommonRequest(token), true)
                                .catch { stopBackgroundReading() }
                                .collect {
                                    if (deviceConnected) {
                                        requestReadIgnition()
                                    } else {
                                        scanBle()
                                    }
                                }
                        }
                    }
                }
                "ACTION_STOP_READ_BACKGROUND" -> {
                    Logger.debug(tag, "ACTION_STOP_READ_BACKGROUND")
                    // Disables background reading and switches back to the idle search. A
                    // connected tool gets the thirty-second disconnect countdown instead of being
                    // dropped at once.
                    ConsumerPreferences(this).setRunningReadBackground(false)
                    backgroundReadTimer?.cancel()
                    backgroundReadEnabled = false
                    idleScanTimer?.start()
                    if (deviceApi != null && deviceConnected) {
                        invokeWithFlag(false, ::keepBleConnection)
                    }
                }
                "ACTION_STOP_SERVICE" -> {
                    Logger.debug(tag, "ACTION_STOP_SERVICE")
                    // Disconnects only when both a DeviceApi and a claimed device exist. Nulling
                    // the shared DeviceApi and timers makes the next instance rebuild them in
                    // initNebulaSdk and onCreate.
                    if (deviceApi != null && connectedDevice != null) {
                        deviceApi?.disconnect()
                    }
                    deviceApi = null
                    connectedDevice = null
                    ConsumerPreferences(this).setRunningReadBackground(false)
                    backgroundReadTimer?.cancel()
                    backgroundReadEnabled = false
                    // The keep-alive timer is cancelled only while it is counting; the reference
                    // is dropped either way below.
                    if (keepAliveActive) {
                        keepAliveTimer?.let {
                            it.cancel()
                            keepAliveActive = false
                        }
                    }
                    idleScanTimer?.cancel()
                    backgroundReadTimer = null
                    keepAliveTimer = null
                    idleScanTimer = null
                    stopSelf()
                }
                "ACTION_RESTART" -> {
                    // Without a DeviceApi, the flag makes the next discovery connect directly and
                    // the first connection start the disconnect countdown.
                    if (deviceApi == null) {
                        backgroundEnabledFlag = true
                        initNebulaSdk()
                        scanBle()
                    } else {
                        // DeviceApi is shared across instances, so its callbacks may still point
                        // at an earlier instance. Registering them again binds them to this one.
                        deviceApi?.setCallbacks(
                                ::onScanStatusChange,
                                ::onDeviceDiscovered,
                                ::onConnectionStateChange,
                        )
                        deviceApi?.setTokens(accessToken, token)
                    }
                }
                "ACTION_KEEP_DEVICE_CONNECTION" -> {
                    // Passes false, which starts the thirty-second disconnect countdown unless one
                    // is already counting.
                    if (deviceApi != null && deviceConnected) {
                        invokeWithFlag(false, ::keepBleConnection)
                    }
                }
                "ACTION_SUBMIT_LOGS_AND_CLEAR" -> {
                    Logger.debug(tag, "ACTION_SUBMIT_LOGS_AND_CLEAR")
                    submitLogs(intent.getIntExtra("API_CALL_ID", -1))
                }
                else -> Unit
            }

            // The non-null assertion holds because the action was checked at the top of the block.
            Logger.logAction(intent.action!!)
        }

        return START_STICKY
    }

    override fun onTaskRemoved(intent: Intent?) {
        super.onTaskRemoved(intent)
        Logger.debug(tag, "onTaskRemoved")
    }

    /**
     * Besides stopping the scan and disconnecting, this drops the shared DeviceApi, so the next
     * initNebulaSdk builds a new manager. super.onUnbind returns false, so onRebind is not called
     * on a later bind.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        Logger.debug(tag, "onUnbind")
        localBinderRef = null
        stopScanBle()
        disconnectDevice()
        deviceApi = null
        return super.onUnbind(intent)
    }

    override fun onRebind(intent: Intent?) {
        Logger.debug(tag, "onRebind")
        super.onRebind(intent)
    }

    override fun stopService(name: Intent?): Boolean {
        Logger.debug(tag, "stopService")
        return super.stopService(name)
    }

//    NEBULA DEVICE
    fun scanBle() {
        // Does nothing without a DeviceApi. Any exception is printed and swallowed. Results come
        // back through the scan and discovery callbacks registered in initNebulaSdk.
        Logger.debug(tag, "scanBLE")
        try {
            deviceApi?.scan()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun stopScanBle() {
        Logger.debug(tag, "stopScanBLE")
        // Leaving a scan also leaves specific-serial mode, so the next discovery uses the serial
        // list.
        specificSnSearch = false
        try {
            deviceApi?.stopScan()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun connectToDevice(device: NebulaDevice) {
        // The outcome arrives through onConnectionStateChange. A thrown exception is printed, and
        // connectedDevice keeps the claimed device.
        Logger.debug(tag, "connectToDevice")
        try {
            deviceApi?.connect(device)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    fun disconnectDevice() {
        Logger.debug(tag, "disconnectDevice")
        // Local state is cleared before the SDK call, so the service treats the tool as
        // disconnected even if disconnect() throws.
        previousDevice = connectedDevice
        connectedDevice = null
        deviceConnected = false
        try {
            deviceApi?.disconnect()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    internal fun initNebulaSdk() {
        // The manager is created once and kept in the companion. Later calls only register this
        // instance's callbacks and push the current companion tokens.
        Logger.debug(tag, "initNebulaSDK - h:${this.hashCode()}")
        if (deviceApi == null) {
            deviceApi = NebulaDeviceManager(
                MBCDApplication.nebulaEnvironment(),
                MBCDApplication.nebulaConfig(),
                ::onScanStatusChange,
                ::onDeviceDiscovered,
                ::onConnectionStateChange,
                this@EasyDiagConnectionService,
                accessToken,
                token
            )
        } else {
            deviceApi?.setCallbacks(::onScanStatusChange, ::onDeviceDiscovered, ::onConnectionStateChange)
            deviceApi?.setTokens(accessToken, token)
        }
    }

    /**
     * Records the status, falls back to a search by stored address when application registration
     * fails, and reports timeouts. Any idle status ends specific-serial mode.
     */
    internal fun onScanStatusChange(scanningDeviceStatus: DeviceScanningStatus) {
        Logger.debug(tag, "onScanChange - Status: " + scanningDeviceStatus.status)
        // Stored for isScanRunning, which compares it with ScanningStatus.Scanning.
        scanningStatus = scanningDeviceStatus.status

        if (scanningDeviceStatus.status == ScanningStatus.FailedApplicationRegistration) {
            // Single-serial mode applies when the caller asked for a specific serial or no serial
            // list exists.
            if (specificSnSearch ||
                serialNumberList == null || serialNumberList!!.isEmpty()) {
                // The address saved for the target serial by an earlier connection. A blank result
                // means no address was saved, so only a failure can be reported.
                val targetSn = ConsumerPreferences(this).getMacAddress(targetSerialNumber)
                if (targetSn.isBlank()) {
                    broadcastStatus(
                        "EASY_DIAG_EXECUTE_FAILED",
                        null,
                        "ScanningStatus.RegistrationError")
                } else {
                    val m = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                    val device = m.adapter.getRemoteDevice(targetSn)
                    // A true result hands the device to onDeviceDiscovered, and a RuntimeException
                    // while doing so is reported as a registration failure. false reports a
                    // timeout. null reports a registration failure.
                    deviceApi?.searchDevice(device) { found: Boolean?, foundDevice: BluetoothDevice ->
                        if (found == true) {
                            try {
                                onDeviceDiscovered(NebulaDevice(foundDevice, "EZD$targetSerialNumber"))
                            } catch (exception: RuntimeException) {
                                broadcastStatus(
                                    "EASY_DIAG_EXECUTE_FAILED",
                                    null,
                                    "ScanningStatus.RegistrationError")
                            }
                        } else if (found == false) {
                            broadcastStatus("EASY_DIAG_DEVICE_TIME_OUT", null, "ScanningStatus.IdleTimedOut")
                        } else {
                            broadcastStatus(
                                "EASY_DIAG_EXECUTE_FAILED",
                                null,
                                "ScanningStatus.RegistrationError")
                        }
                    }
                }
            } else {
                // Try each stored address, starting from the last
                val addresses = (serialNumberList?.mapNotNull { p ->
                    val address = ConsumerPreferences(this).getMacAddress(p.scannedSerialNumber)
                    if (address.isBlank()) {
                        null
                    } else {
                        Pair(address, p)
                    }
                } ?: listOf()).toList()
                // No serial has a stored address. Besides the failure broadcast, the Bluetooth
                // notification is shown while DeviceApi exists and background reading is enabled.
                if (addresses.isEmpty()) {
                    broadcastStatus(
                        "EASY_DIAG_EXECUTE_FAILED",
                        null,
                        "ScanningStatus.RegistrationError")
                    if (isBackgroundReady()) {
                        showBluetoothNotification()
                    }
                } else {
                    val m = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
                    // Same backward walk as the idle timer's search, but running out of addresses
                    // broadcasts a registration failure. With three pairs, that failure comes
                    // after the third miss, when index reaches 0.
                    var index = addresses.size
                    var searchCallback: (Boolean?, BluetoothDevice) -> Unit = { _, _ -> }
                    searchCallback = { found, foundDevice ->
                        if (found == true) {
                            onDeviceDiscovered(
                                NebulaDevice(foundDevice, addresses[index - 1].second.scannedSerialNumber)
                            )
                        } else {
                            index--
                            if (index > 0) {
                                val next = m.adapter.getRemoteDevice(addresses[index - 1].first)
                                deviceApi?.searchDevice(next, searchCallback)
                            } else {
                                broadcastStatus(
                                    "EASY_DIAG_EXECUTE_FAILED",
                                    null,
                                    "ScanningStatus.RegistrationError")
                            }
                        }
                    }
                    val address = addresses[index - 1].first
                    val device = m.adapter.getRemoteDevice(address)
                    deviceApi?.searchDevice(device, searchCallback)
                }
            }
        }

        // The ongoing Bluetooth notification shown above is removed once the scanner reports this
        // status.
        if (scanningDeviceStatus.status == ScanningStatus.IdleDeviceNotReady) {
            cancelBluetoothNotification()
        }

        if (scanningDeviceStatus.status == ScanningStatus.IdleTimedOut) {
            // broadcastStatus also ends a running background chain on this type.
            broadcastStatus("EASY_DIAG_DEVICE_TIME_OUT", null, "ScanningStatus.IdleTimedOut")
        }

        // Normal flow
        if (scanningDeviceStatus.status in arrayOf(
                ScanningStatus.Idle,
                ScanningStatus.IdleDeviceNotReady,
                ScanningStatus.IdleTimedOut,
                ScanningStatus.IdleUserRequested,
        )) {
            specificSnSearch = false
        }
    }

    internal fun onDeviceDiscovered(device: NebulaDevice) {
        // A device matches either the target serial alone or any serial in the list. tryToConnect
        // decides whether it is claimed.
        Logger.debug(tag, "onDeviceDiscovered: deviceName: " + device.deviceName + " - h:" + this.hashCode())
        if (specificSnSearch || serialNumberList == null || serialNumberList!!.isEmpty()) {
            Logger.debug(tag, "try to connect device with single SN - h:${this.hashCode()}")
            tryToConnect(device, targetSerialNumber)
        } else {
            Logger.debug(tag, "try to connect device by finding SN in list")
            // Every serial is tried against the same device. After the first match sets
            // connectedDevice, the remaining calls do nothing.
            serialNumberList?.forEach { p ->
                tryToConnect(device, p.scannedSerialNumber)
            }
        }
    }

    private fun tryToConnect(device: NebulaDevice, sn: String) {
        Logger.debug(tag, "tryToConnect: $sn - $connectedDevice - h:${this.hashCode()}")
        // The comparison ignores case, and the tool advertises its serial behind the "EZD" prefix.
        // A device is claimed only when none is claimed yet.
        if ((device.deviceName.equals(sn, true) || device.deviceName.equals("EZD$sn", true)) &&
            connectedDevice == null) {
            // The device is claimed before connecting, so discoveries arriving during the
            // connection are not claimed.
            connectedDevice = device
            broadcastStatus("EASY_DIAG_SCAN_DEVICE_FOUND", device)

            // Restart and background paths connect immediately and save the address, which is what
            // the searches by stored address use later. Otherwise the tool is only registered with
            // DeviceApi.
            if (restartPending || backgroundEnabledFlag || backgroundReadEnabled) {
                targetSerialNumber = sn
                // Address saving is skipped when the address is blank, which keeps an earlier
                // address for that serial.
                val address = device.device.address
                if (!address.isBlank()) {
                    ConsumerPreferences(this).saveMacAddress(sn, address)
                }
                connectToDevice(connectedDevice!!)
            } else if (deviceApi == null) {
                Logger.error(tag, "NebulaSDK is null while trying to connect!")
                initNebulaSdk()
                scanBle()
            } else {
                // Foreground discovery leaves the next step to DeviceApi; no connect call is made
                // here.
                deviceApi?.registerDevice(device.device)
            }
        }
    }

    /**
     * Updates the shared connection state and timers for each status and broadcasts disconnections
     * and failures. The text built in connectMessage is only logged at the end.
     */
    internal fun onConnectionStateChange(connectionStatus: DeviceConnectionStatus) {
        Logger.debug(tag, "onConnectionStateChange - Status: " + connectionStatus.status)
        var connectMessage: String = "Connection Status: "


        when (connectionStatus.status) {
            ConnectionStatus.Connected -> {
                // The directed-connect request is fulfilled once a connection is up.
                restartPending = false
                val toolInfo = connectionStatus.toolInfo
                Logger.debug(tag, "CommandResponse.Data: " + toolInfo.commandResponse.data)
                connectMessage += if (toolInfo.firmwareStatus == FirmwareStatusType.OK) {
                    "Connected to " + toolInfo.toolName + "\r\nFirmware: {" + connectionStatus.toolInfo.firmwareVersionFormatted + "}"
                } else {
                    "Could not read ToolInfo: " + toolInfo.toolName + " - Firmware Status " + toolInfo.firmwareStatus
                }
                // The idle search stops while a tool is connected. The Disconnected branch may
                // start it again.
                idleScanTimer?.cancel()
                // With no command data, or right after a restart, tool-info handling is deferred.
                // The disconnect countdown starts, and commandDataMissing lets ToolInfoHandler
                // call handleToolInfo once data arrives.
                if (toolInfo.commandResponse.data.isEmpty() || backgroundEnabledFlag) {
                    invokeWithFlag(false, ::keepBleConnection)
                    commandDataMissing = true
                    // The restart flag covers the one connection the restart made.
                    backgroundEnabledFlag = false
                } else {
                    handleToolInfo(toolInfo)
                }
            }
            ConnectionStatus.Disconnected -> {
                // deviceConnected is cleared first, so the next handleToolInfo broadcasts the
                // connection again.
                deviceConnected = false
                // The reset of background reading is skipped only when ignoreNextDisconnection is
                // set and the idle timer has been nulled. Otherwise background reading is
                // disabled, its timer cancelled and the idle search restarted.
                if (!ignoreNextDisconnection || idleScanTimer != null) {
                    ConsumerPreferences(this).setRunningReadBackground(false)
                    backgroundReadTimer?.cancel()
                    backgroundReadEnabled = false
                    idleScanTimer?.start()
                    stopBackgroundReading()
                }

                // The ignore flag is consumed by this disconnection whichever branch ran.
                ignoreNextDisconnection = false
                connectMessage += "Device Disconnected"
                ConsumerPreferences(this).setBleConnected(false)
                broadcastStatus("EASY_DIAG_DEVICE_DISCONNECTED", null, connectMessage)
                // The device is kept so that a Reconnecting status can restore it.
                previousDevice = connectedDevice
                connectedDevice = null
                // Passing true cancels a running disconnect countdown, since the tool is already
                // gone.
                invokeWithFlag(true, ::keepBleConnection)

            }
            ConnectionStatus.Connecting -> {
                connectMessage += "Connecting to " + if (connectedDevice != null) connectedDevice?.deviceName else null
            }
            ConnectionStatus.Disconnecting -> {
                connectMessage += "Disconnecting to " + if (connectedDevice != null) connectedDevice?.deviceName else null
            }
            ConnectionStatus.Reconnecting -> {
                // Restores the previous device only when nothing else was claimed in the meantime,
                // then forgets it so it is restored once.
                if (connectedDevice == null) {
                    val lastDevice = previousDevice
                    if (lastDevice != null) {
                        connectedDevice = lastDevice
                        previousDevice = null
                        connectMessage += "Reconnecting to " + lastDevice.deviceName
                    }
                }
            }
            ConnectionStatus.Failed -> {
                connectMessage += "Failed to connect to " + (if (connectedDevice != null) connectedDevice!!.deviceName else null) + ".\\r\\n" + connectionStatus.reason

                // The SDK's reason is used when present, otherwise a fixed key. Both go out as
                // EASY_DIAG_EXECUTE_FAILED, which also ends a running background chain.
                if (!connectionStatus.reason.isBlank()) {
                    broadcastError(
                        connectionStatus.reason,
                        BaseError.DeviceNotConnected,
                        0)
                } else {
                    broadcastError(
                        "BluetoothStatus.ConnectionFailed",
                        BaseError.DeviceNotConnected,
                        0)
                }
            }
            else -> Unit
        }
        Logger.debug(tag, "onConnectionStateChange() - connectMessage: $connectMessage")
    }

    internal fun keepBleConnection(isBroadcastReady: Boolean) {
        // true cancels a running disconnect countdown and marks it inactive. false starts the
        // thirty-second countdown that disconnects the tool.
        Logger.debug(tag, "keepBLEConnection: ${!isBroadcastReady}")
        if (isBroadcastReady) {
            // cancel is called only when the timer has ticked at least once, because
            // keepAliveActive is set by its ticks.
            if (keepAliveActive) {
                keepAliveTimer?.cancel()
            }
            keepAliveActive = false
        } else {
            // A countdown already running is not restarted, so repeated false calls do not push
            // the disconnection further back.
            if (keepAliveTimer != null && !keepAliveActive) {
                keepAliveTimer?.start()
            }
        }
    }

    internal fun requestReadIgnition() {
        deviceApi?.readIgnition(::onIgnitionReadResult)
    }

    private fun requestReadMotion() {
        deviceApi?.readMotion(::onReadMotionResult)
    }

    internal fun requestReadVin() {
        deviceApi?.readVin(::onReadVinResult)
    }

    private fun requestExecuteDtcs(id: Int) {
        // All four DTC requests need both tokens and a request id other than -1. When the check
        // fails, nothing is sent and nothing is broadcast.
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(token) && id != -1) {
            deviceApi?.executeDtcs(targetSerialNumber, id, ::onExecuteDtcsResult)
        }
    }

    private fun requestObdReadDtc(id: Int) {
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(token) && id != -1) {
            deviceApi?.readObdDtcs(id, ::onObd2ReadDtcsResult)
        }
    }

    private fun requestObdHistoricDtc(id: Int) {
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(token) && id != -1) {
            deviceApi?.readObdHistoricDtcs(id, ::onObd2HistoricDtcsResult)
        }
    }

    private fun requestPendingDtcs(id: Int) {
        if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(token) && id != -1) {
            deviceApi?.readObdPendingDtcs(id, ::onObd2PendingDtcsResult)
        }
    }

    internal fun onIgnitionReadResult(result: IgnitionReadStatusResult) {
        // Only ignition On continues the background chain, with a VIN read. Each other status
        // becomes an error broadcast, which ends the chain.
        if (result.success) {
            when (result.ignitionStatus) {
                IgnitionStatus.On -> {
                    // Like every broadcast here, the intent action doubles as the extra key.
                    val b = Intent("EASY_DIAG_READ_IGNITION")
                    b.putExtra("EASY_DIAG_READ_IGNITION", true)
                    sendBroadcast(b)
                    if (isSdkReadyAndReading()) {
                        requestReadVin()
                    }
                }
                // An ignition state that cannot be determined is reported with the generic failure
                // key and code 0.
                IgnitionStatus.Undetermined, IgnitionStatus.Unknown -> {
                    broadcastError(
                        "ReadIgnitionStatus.GenericFailure",
                        BaseError.Unknown,
                        0)
                }
                IgnitionStatus.Off ->
                    broadcastError(
                        "ReadVINRequest.IgnitionOff",
                        BaseError.VINReadIgnitionOff,
                        0)
                else -> Unit
            }
        } else {
            broadcastError(result.errorMessage,
                result.errorType, result.errorCode)
        }
    }

    internal fun onReadMotionResult(result: MotionReadStatusResult) {
        // A successful result is serialised whole to JSON with Gson and broadcast as a string.
        Logger.debug(tag, "onReadMotion: "  + result.motionStatus + " \t-\t" + result.success)
        if (result.success) {
            val gson = Gson()
            val json = gson.toJsonTree(result).toString()
            val b = Intent("EASY_DIAG_READ_MOTION")
            b.putExtra("EASY_DIAG_READ_MOTION", json)
            sendBroadcast(b)
        } else {
            broadcastError(result.errorMessage,
                result.errorType, result.errorCode)
        }
    }

    internal fun onReadVinResult(result: VINReadResult) {
        // The JSON is broadcast whether or not the read succeeded, so listeners also receive
        // failed results.
        Logger.debug(tag, "onReadVIN: " + result.vin + " \t-\t" + result.success)
        val gson = Gson()
        val json = gson.toJsonTree(result).toString()
        val b = Intent("EASY_DIAG_READ_VIN")
        b.putExtra("EASY_DIAG_READ_VIN", json)
        sendBroadcast(b)

        if (result.success) {
            // Stored in the companion; closeBackgroundReading later logs it with the reading.
            vin = result.vin!!
            if (isSdkReadyAndReading()) {
                // Analysis runs only inside a background chain. Its request carries the session
                // token, the VIN, the tool's serial from toolInfo and the scanned target serial.
                requestAnalyseVinApi(
                        accessToken, AnalyseVINRequest(
                        token,
                            result.vin,
                        serialNumber,
                        targetSerialNumber
                ))
            }
        } else if (isSdkReadyAndReading()) {
            // A failed VIN read ends the chain and starts the disconnect countdown when a tool is
            // connected.
            stopBackgroundReading()
        }
    }

    internal fun onReadParametersResult(result: ParametersReadResult) {
        // Copies the SDK result into a parcelable ReadResult and broadcasts it. In a background
        // chain it uploads the parameters and moves on to the DTC reads.
        if (result.success) {
            Logger.debug(tag, "onReadParametersResult: Success")

            val readResult = ReadResult().apply {
                errorMessage = result.errorMessage
                // The error type is sent as its enum ordinal.
                errorType = result.errorType.ordinal
                success = result.success
                parameters = arrayListOf()
            }

            // A null or empty parameter list gives a ReadResult with an empty list.
            if (!result.parameters.isNullOrEmpty()) {
                for (p in result.parameters) {
                    Logger.debug(tag, p.toString())

                    val data = ReadParameterData(
                        p.pid,
                        p.timeout,
                        p.description,
                        p.unitId,
                        p.unitReference,
                        p.scalingFactor,
                        p.scalingInfo,
                        p.valueRaw!!,
                        p.value,
                        p.errorCode.code
                    )

                    readResult.parameters?.add(data)
                }
            }

            val b = Intent("EASY_DIAG_READ_PARAMETERS")
            // The cast selects the Parcelable overload of putExtra.
            b.putExtra("EASY_DIAG_READ_PARAMETERS", readResult as Parcelable)
            sendBroadcast(b)

            if (isSdkReadyAndReading()) {
                // Uses obdRequestId, which the health-check open is expected to have set. If it is
                // still -1, the DTC read that follows does nothing.
                sendBackgroundParameters(obdRequestId, readResult)
            }
        } else {
            broadcastError(result.errorMessage,
                result.errorType, result.errorCode)
        }
    }

    internal fun onExecuteDtcsResult(result: ScriptDTCsResult) {
        // The script's status, message, health-check id, finish time and groups are only logged.
        // Listeners get a fixed success message.
        Logger.debug(tag, "onExecuteDTCsResult: " + result.success + "\t-\t" + result.errorMessage)
        if (result.success) {
            val status = result.data.Status
            val message = result.data.Message
            val id = result.data.Results.IdVehicleHealthCheck
            val dateTime = result.data.Results.DateFinished
            val groups = result.data.Results.Groups
            Logger.debug(tag, status.toString() + " - " + result.data.Status + " - " + message + " - " + id + " - " + dateTime + " - " + groups)

            broadcastStatus("EASY_DIAG_EXECUTE_DTCs", null, "Execute DTCs Successfully!")
        } else {
            broadcastError(result.errorMessage,
                result.errorType, result.errorCode)
        }
    }

    /**
     * This and the next two handlers form the DTC part of the chain. A successful current read
     * leads to the historic read, and that leads to the pending read, each with obdRequestId.
     */
    internal fun onObd2ReadDtcsResult(result: OBD2ReadDTCsResult) {
        Logger.debug(tag, "onOBD2ReadDTCsResult")
        val gson = Gson()
        val json = gson.toJsonTree(result).toString()

        if (result.success) {
            val b = Intent("EASY_DIAG_OBD_READ_DTC")
            b.putExtra("EASY_DIAG_OBD_READ_DTC", json)
            sendBroadcast(b)

            if (isSdkReadyAndReading()) {
                deviceApi?.readObdHistoricDtcs(obdRequestId, ::onObd2HistoricDtcsResult)
            }
        } else {
            broadcastError(result.errorMessage,
                result.errorType, result.errorCode)
        }
    }

    internal fun onObd2HistoricDtcsResult(result: OBD2ReadDTCsResult) {
        Logger.debug(tag, "onOBD2ReadHistoricDTCsResult")
        val gson = Gson()
        val json = gson.toJsonTree(result).toString()

        if (result.success) {
            val b = Intent("EASY_DIAG_OBD_READ_HISTORIC_DTC")
            b.putExtra("EASY_DIAG_OBD_READ_HISTORIC_DTC", json)
            sendBroadcast(b)

            if (isSdkReadyAndReading()) {
                deviceApi?.readObdPendingDtcs(obdRequestId, ::onObd2PendingDtcsResult)
            }
        } else {
            broadcastError(result.errorMessage,
                result.errorType, result.errorCode)
        }
    }

    internal fun onObd2PendingDtcsResult(result: OBD2ReadDTCsResult) {
        // A successful pending read is the last DTC read; in a chain it leads to executing the
        // DTCs.
        Logger.debug(tag, "onOBD2ReadPendingDTCsResult")
        val gson = Gson()
        val json = gson.toJsonTree(result).toString()

        if (result.success) {
            val b = Intent("EASY_DIAG_OBD_READ_PENDING_DTC")
            b.putExtra("EASY_DIAG_OBD_READ_PENDING_DTC", json)
            sendBroadcast(b)

            if (isSdkReadyAndReading()) {
                executeBackgroundDtcs(obdRequestId)
            }
        } else {
            broadcastError(result.errorMessage,
                result.errorType, result.errorCode)
        }
    }

    internal fun onInstallConfigStep(step: InstallConfigFileProgressEnum) {
        // Each install step is broadcast as the step's value.
        val b = Intent("EASY_DIAG_INSTALL_CONFIG_FILE_STEP")
        b.putExtra("EASY_DIAG_INSTALL_CONFIG_FILE_STEP", step.value)
        sendBroadcast(b)
    }

    internal fun onConfigFileDownloadResult(result: ConfigurationFileDownloadResult) {
        // A successful install clears the reset flag that a successful firmware update sets. In a
        // chain, the ignition read starts again.
        if (result.success) {
            ConsumerPreferences(this).setNeedConfigFileReset(false)
            broadcastBoolean("EASY_DIAG_INSTALL_CONFIG_FILE", result.success)
            if (isSdkReadyAndReading()) {
                requestReadIgnition()
            }
        } else {
            broadcastError(result.errorMessage,
                result.errorType, result.errorCode)
        }
    }

    inner class LocalBinder : Binder()

    /**
     * Calls the action with the flag. It is used with keepBleConnection, where true cancels the
     * disconnect countdown and false starts it.
     */
    internal fun invokeWithFlag(boolean: Boolean, action: (Boolean) -> Unit) {
        action.invoke(boolean)
    }

    private fun showBluetoothNotification() {
        // Shows a high-priority ongoing notification that opens the Bluetooth settings and offers
        // a reset action through BTResetService.
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val bluetoothIntent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        var bluetoothFlag = 0
        // Android 12 and later require a mutability flag on a PendingIntent, so FLAG_IMMUTABLE is
        // added only there. Older versions get flags 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bluetoothFlag = bluetoothFlag or PendingIntent.FLAG_IMMUTABLE
        }
        val pendingBtIntent = PendingIntent.getActivity(
            this, 2, bluetoothIntent, bluetoothFlag,
        )

        val notification = NotificationCompat.Builder(this,
            "99")
            .setContentTitle(getString(R.string.app_name) +
                    " - " + getString(R.string.bluetooth_notification_title))
            .setSmallIcon(R.drawable.icon_notification)
            .setContentIntent(pendingBtIntent)
            .addAction(
                0,
                getString(R.string.bluetooth_notification_action),
                BTResetService.getResetPendingIntent(this),
            )
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(false)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    getString(R.string.bluetooth_notification_messages),
                ),
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .build()
        // cancelBluetoothNotification uses the same notification id, so it removes this
        // notification.
        notificationManager.notify(1994, notification)
    }

    private fun cancelBluetoothNotification() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(1994)
    }

    internal fun startFirmwareCheck(version: String) {
        // Both branches end in requestReadIgnition, so the chain continues whatever the check
        // finds. Only the check with a version runs on a new thread.
        if (!version.isBlank() && firmwareCheckNeeded) {
            thread {
                deviceApi?.isLatestFirmware(version) {
                    requestReadIgnition()
                }
            }
        } else {
            requestReadIgnition()
        }
    }

    internal fun handleFirmwareStatus(version: String?, status: String?) {
        // Answers ACTION_CHECK_UPDATE_NEEDED. The status strings match
        // FirmwareStatusType.toString(), which is how broadcastDeviceConnected sends them.
        // Example: "OK" with a version asks DeviceApi, and a latest result broadcasts false.
        if (status.isNullOrBlank()) {
            broadcastBoolean("EASY_DIAG_NEED_UPDATE", false)
        } else {
            if (status == FirmwareStatusType.OK.toString()) {
                // A blank version cannot be compared, so no update is reported.
                if (version.isNullOrBlank()) {
                    broadcastBoolean("EASY_DIAG_NEED_UPDATE", false)
                } else {
                    deviceApi?.isLatestFirmware(version) {
                        Logger.debug(tag, "Latest: $it")
                        broadcastBoolean("EASY_DIAG_NEED_UPDATE", !it)
                    }
                }
            } else if (status == FirmwareStatusType.Invalid.toString()) {
                broadcastBoolean("EASY_DIAG_NEED_UPDATE", false)
            } else {
                // Any status other than OK or Invalid is reported as a failed last update.
                broadcastError("FirmwareUpdate.LastUpdateFailed",
                    BaseError.Unknown, 0)
            }
        }
    }

    internal fun handleToolInfo(toolInfo: ToolInfo) {
        // Records the tool's serial, marks the tool connected, and broadcasts the connection only
        // on the transition. In a background chain it goes on through the firmware check or
        // rescue. The serials are then saved to preferences.
        commandDataMissing = false
        var connectMessage = "Connection Status: "

        connectMessage += if (toolInfo.firmwareStatus == FirmwareStatusType.OK) {
            "Connected to " + toolInfo.toolName + "\r\nFirmware: {" + toolInfo.firmwareVersionFormatted + "}"
        } else {
            "Could not read ToolInfo: " + toolInfo.toolName + " - Firmware Status " + toolInfo.firmwareStatus
        }

        serialNumber = toolInfo.serialNumber

        // A second call while already connected, such as from ToolInfoHandler, updates the state
        // without broadcasting again.
        if (!deviceConnected) {
            broadcastDeviceConnected(
                connectedDevice,
                toolInfo.serialNumber,
                toolInfo.firmwareVersionFormatted,
                toolInfo.firmwareStatus.toString(),
                connectMessage
            )
        }
        deviceConnected = true
        specificSnSearch = false

        if (isSdkReadyAndReading()) {
            // OK firmware goes to the firmware check. A status other than OK or Invalid first
            // checks for a rescue and runs it when needed, then reads ignition. Invalid starts no
            // next step.
            if (toolInfo.firmwareStatus == FirmwareStatusType.OK) {
                startFirmwareCheck(toolInfo.firmwareVersionFormatted)
            } else if (toolInfo.firmwareStatus != FirmwareStatusType.Invalid) {
                deviceApi?.checkFirmwareRescue {
                    if (it) {
                        deviceApi?.rescueFirmware { requestReadIgnition() }
                    } else {
                        requestReadIgnition()
                    }
                }
            }
        }

        // Three separate preference writes: connected flag, scanned serial and the tool's own
        // serial.
        ConsumerPreferences(this).setBleConnected(true)
        ConsumerPreferences(this).setSerialNumber(targetSerialNumber)
        ConsumerPreferences(this).setNc1701SerialNumber(toolInfo.serialNumber)
    }

    private fun broadcastDeviceConnected(connectedDevice: NebulaDevice?, sn: String?, firmware: String?, s: String?, message: String?) {
        // The device is added as an extra even when null, together with the serial, firmware
        // version, firmware status string and message.
        val b = Intent("EASY_DIAG_DEVICE_CONNECTED")
        b.putExtra("NEBULA_DEVICE", connectedDevice)
        b.putExtra("NC1701_SERIAL_NUMBER", sn)
        b.putExtra("FIRMWARE_VERSION", firmware)
        b.putExtra("FIRMWARE_STATUS", s)
        b.putExtra("CONNECTION_MESSAGE", message)
        sendBroadcast(b)
    }

    internal fun broadcastStatus(
        type: String,
        connectedDevice: NebulaDevice? = null,
        connectMessage: String? = "",
        errorCode: Int = 0,
    ) {
        // Clear reading data
        if (type == "EASY_DIAG_DEVICE_TIME_OUT" && isSdkReadyAndReading()) {
            readingInBackground = false
        }
        if (type == "EASY_DIAG_EXECUTE_FAILED" && isSdkReadyAndReading()) {
            readingInBackground = false
        }
        // After a failure, a connected tool gets the thirty-second disconnect countdown.
        if (type == "EASY_DIAG_EXECUTE_FAILED" && deviceConnected) {
            invokeWithFlag(false, ::keepBleConnection)
        }

        val b = Intent(type)
        if (connectedDevice != null) {
            b.putExtra("NEBULA_DEVICE", connectedDevice)
        }
        // Only failures carry ERROR_CODE. The message always goes under the type itself. Example:
        // a timeout sends action EASY_DIAG_DEVICE_TIME_OUT with that extra holding
        // "ScanningStatus.IdleTimedOut".
        if (type == "EASY_DIAG_EXECUTE_FAILED") {
            b.putExtra("ERROR_CODE", errorCode)
        }
        b.putExtra(type, connectMessage)
        sendBroadcast(b)
    }

    internal fun broadcastBoolean(type: String, statusCode: Boolean) {
        val b = Intent(type)
        b.putExtra(type, statusCode)
        sendBroadcast(b)
    }

    internal fun broadcastError(
        errorMessage: String?,
        errorType: BaseError,
        errorCode: Int,
        ) {
        // A busy-device error replaces the SDK message with a fixed key and uses the default code
        // 0.
        if (errorType == BaseError.DevicePreviousCommandInProgress) {
            broadcastStatus(
                "EASY_DIAG_EXECUTE_FAILED",
                null,
                "DeviceStatus.PreviousCommandInProgress")
        } else {
            broadcastStatus(
                "EASY_DIAG_EXECUTE_FAILED",
                null,
                errorMessage,
                errorCode)
        }
    }

    internal fun <T : Serializable> broadcastApiResponse(type: String, response: ResponseWrapper<T>, requestGroup: Int) {
        // The request group goes back as API_CALL_ID, so the caller can match the response to the
        // id it passed in.
        val b = Intent(type)
        b.putExtra(type, response)
        b.putExtra("API_CALL_ID", requestGroup)
        sendBroadcast(b)
    }

    internal fun stopBackgroundReading() {
        // Ends the chain and starts the disconnect countdown when a tool is connected.
        readingInBackground = false
        if (deviceConnected) {
            invokeWithFlag(false, ::keepBleConnection)
        }
    }

    internal fun installConfigFile(needVehicleIdentify: Boolean, reportResult: Boolean, forceInstall: Boolean) {
        // With vehicle identification, installation needs a motion read that is not InMotion and a
        // successful read of parameter id 5. The result then goes through
        // onConfigFileDownloadResult whatever reportResult says.
        if (needVehicleIdentify) {
            deviceApi?.readMotion { motion: MotionReadStatusResult ->
                if (motion.motionStatus != MotionStatus.InMotion) {
                    deviceApi?.readParameters(arrayOf(5)) { parameters: ParametersReadResult ->
                        if (parameters.success) {
                            deviceApi?.installConfigFile(
                                true,
                                targetSerialNumber,
                                needVehicleIdentify,
                                forceInstall,
                                ::onInstallConfigStep,
                                ::onConfigFileDownloadResult
                            )
                        } else {
                            broadcastError(parameters.errorMessage, parameters.errorType, parameters.errorCode)
                        }
                    }
                } else {
                    // A moving vehicle is reported with a fixed key but the motion read's own
                    // error type and code.
                    broadcastError("ReadMotionStatus.VehicleInMotion", motion.errorType, motion.errorCode)
                }
            }
        } else {
            // Without identification the install starts directly, and reportResult decides whether
            // the result reaches onConfigFileDownloadResult.
            deviceApi?.installConfigFile(
                true,
                targetSerialNumber,
                needVehicleIdentify,
                forceInstall,
                ::onInstallConfigStep
            ) { result: ConfigurationFileDownloadResult ->
                if (reportResult) {
                    onConfigFileDownloadResult(result)
                }
            }
        }
    }

    private fun rescueFailedUpdate(retryUpdate: Boolean) {
        // When no rescue is needed, retryUpdate is broadcast directly as the need-update answer. A
        // successful rescue broadcasts the same, and a failed one broadcasts the generic firmware
        // failure.
        deviceApi?.checkFirmwareRescue {
            if (it) {
                deviceApi?.rescueFirmware { success ->
                    if (success) {
                        broadcastBoolean("EASY_DIAG_NEED_UPDATE", retryUpdate)
                    } else {
                        broadcastError("FirmwareUpdate.GenericFailure", BaseError.Unknown, 0)
                    }
                }
            } else {
                broadcastBoolean("EASY_DIAG_NEED_UPDATE", retryUpdate)
            }
        }
    }

    private fun startFirmwareUpdate() {
        // Each progress value is broadcast as it arrives. Success marks the configuration file as
        // needing a reset, which onConfigFileDownloadResult clears later.
        deviceApi?.updateFirmware(
            { progress: FirmwareProgress ->
                val b = Intent("EASY_DIAG_UPDATE_PROGRESS")
                b.putExtra("EASY_DIAG_UPDATE_PROGRESS", progress)
                sendBroadcast(b)
            },
            { success: Boolean ->
                if (success) {
                    ConsumerPreferences(this).setNeedConfigFileReset(true)
                    val b = Intent("EASY_DIAG_UPDATE_FINISH")
                    b.putExtra("EASY_DIAG_UPDATE_FINISH", true)
                    sendBroadcast(b)
                } else {
                    broadcastError("FirmwareUpdate.GenericFailure",
                        BaseError.Unknown, 0)
                }
            }
        )
    }

    internal fun requestEraseConfigFile() {
        deviceApi?.eraseConfigFile { result: ConfigurationFileEraseResult ->
            if (result.success) {
                broadcastBoolean("EASY_DIAG_ERASE_CONFIG_FILE", result.success)
                if (isSdkReadyAndReading()) {
                    requestReadVin()
                }
            } else {
                broadcastError(result.errorMessage, result.errorType, result.errorCode)
            }
        }
    }

    /**
     * Ends a background reading by logging it to the API, starting the disconnect countdown and
     * stopping the chain. The log call's result is only logged.
     */
    @SuppressLint("CheckResult")
    internal fun callApiAction(id: String, sn: String?, serialNumber: String, toolInfo: ToolInfo?) {
        // The read is over: isBackgroundFresh holds for the next 5 minutes.
        lastBackgroundReadTime = System.currentTimeMillis()
        // The coroutine is not awaited, so the flags below change before the log request finishes.
        // Its errors are only logged.
        CoroutineScope(Dispatchers.IO).launch {
            val requestObject = LogBackgroundReadingRequest(
                id,
                sn,
                serialNumber,
            )
            ApiRepository(ApiService.create())
                .logBackgroundReadingApi(this@EasyDiagConnectionService, toolInfo, requestObject)
                .catch { Logger.error(tag, it.toString()) }
                .collect { Logger.debug(tag, "logBackgroundReading: $it") }
        }

        if (deviceConnected) {
            invokeWithFlag(false, ::keepBleConnection)
        }
        if (isSdkReadyAndReading()) {
            stopBackgroundReading()
        }
    }

    /**
     * Runs the foreground VIN analysis on a new thread. Without a DeviceApi or a result, nothing
     * is broadcast.
     */
    private fun requestAnalyseVin(
        token: String,
        vinRequestObject: AnalyseVINRequest,
        requestGroup: Int,
    ) {
        thread {
            deviceApi?.analyseVin(token, vinRequestObject)?.let {
                broadcastApiResponse("ANALYSE_VIN_RESPONSE", it, requestGroup)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun requestAnalyseVinApi(
        token: String,
        vinRequestObject: AnalyseVINRequest,
    ) {
        thread {
            // The analysis gives the vehicle the health check is opened for. The open sets
            // obdRequestId, which the DTC reads need, and then reads the parameters.
            val analysis = deviceApi?.analyseVin(token, vinRequestObject)
            HealthCheckOpenTask(analysis?.response?.ConsumerVehicleId ?: -1, this).invoke()
        }
    }

    @SuppressLint("CheckResult")
    private fun executeBackgroundDtcs(requestId: Int) {
        thread {
            deviceApi?.executeDtcs(targetSerialNumber, requestId) {
                closeBackgroundReading(requestId)
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun closeBackgroundReading(requestId: Int) {
        thread {
            // The background health check (type 2) is closed before the reading is logged.
            HealthCheckCloseTask(accessToken, HealthCheckCloseRequest(token, requestId), this, requestId).invoke()
            val toolInfo = deviceApi?.toolInfo()
            if (toolInfo != null) {
                callApiAction(requestId.toString(), vin, targetSerialNumber, toolInfo)
            } else {
                stopBackgroundReading()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun sendBackgroundParameters(requestId: Int, readResult: ReadResult) {
        thread {
            deviceApi?.sendParameters(requestId, readResult)
            requestObdReadDtc(requestId)
        }
    }

    private fun requestSerialNumberList(token: String, serialNumberList: String, requestGroup: Int) {
        // SerialNumberListTask is used as the thread's block, with the token, the request string
        // and the request group.
        thread(block = SerialNumberListTask(token, serialNumberList, this, requestGroup))
    }

    private fun requestHealthCheckOpen(token: String, healthCheckRequest: HealthCheckOpenRequest, requestGroup: Int) {
        // Same pattern as the VIN analysis: runs on a new thread, and a null DeviceApi or result
        // sends nothing.
        thread {
            deviceApi?.openHealthCheck(token, healthCheckRequest)?.let {
                broadcastApiResponse("HEALTH_CHECK_OPEN_RESPONSE", it, requestGroup)
            }
        }
    }

    private fun requestHealthCheckClose(token: String, closeHealthCheckRequest: HealthCheckCloseRequest, requestGroup: Int) {
        thread {
            deviceApi?.closeHealthCheck(token, closeHealthCheckRequest)?.let {
                broadcastApiResponse("HEALTH_CHECK_CLOSE_RESPONSE", it, requestGroup)
            }
        }
    }

    private fun startHealthCheckTelematics(token: String, healthCheckTelematicsDataRequest: HealthCheckTelematicsDataRequest, requestGroup: Int) {
        thread {
            deviceApi?.sendTelematicsData(token, healthCheckTelematicsDataRequest)?.let {
                broadcastApiResponse("HEALTH_CHECK_TELEMATICS_DATA_RESPONSE", it, requestGroup)
            }
        }
    }

    private fun submitLogs(requestGroup: Int) {
        // Nothing is broadcast when no DeviceApi exists. Logs are cleared only after an upload
        // succeeds, so a failure keeps them for the next try.
        thread {
            val api = deviceApi
            if (api != null) {
                Logger.info("LOGS", "Submitting logs")
                val logs = Logger.readLogs()
                // Newlines become CRLF, so "a\nb" is uploaded as "a\r\nb".
                val replacedLog = logs.replace("\n", "\r\n")

                val success: Boolean
                var message: String

                // A blank log is not uploaded and counts as a failure.
                if (!replacedLog.isBlank()) {
                    success = api.uploadLogs(replacedLog)
                    message = ""
                } else {
                    success = false
                    message = "SubmitLogRequestStatus.EmptyLogFile"
                }

                if (success) {
                    Logger.debug(tag, "Logs submitted correctly")
                    Logger.clearLogs()
                } else {
                    Logger.error(tag, "Error while submitting logs, data not cleared yet")
                    Logger.error("LOGS", "Error while submitting logs")
                    message = "SubmitLogRequestStatus.ErrorSendingLog"
                }

                // The receiver reads the failure key from responseMessage.
                val data = ResponseWrapper(
                    if (success) 200 else 400,
                    message,
                    "",
                    success
                )

                broadcastApiResponse("SUBMIT_LOG_RESPONSE", data, requestGroup)
            }
        }
    }

    private var intentServiceStarted = false

    private inner class KeepBleConnectionRef : (Boolean) -> Unit {
        override fun invoke(arg: Boolean) {
            keepBleConnection(arg)
        }
    }

    private inner class CallApiErrorHandler : (Throwable) -> Unit {
        override fun invoke(it: Throwable) {
            Logger.i(tag, "onError: ${it.message}")
        }
    }

    private inner class ResultCollector : (Boolean) -> Unit {
        override fun invoke(it: Boolean) {
            Logger.i(tag, "onNext - result: $it")
        }
    }

    /**
     * Clears the ignore flag and finishes a deferred handleToolInfo once tool info has command
     * data. It then restarts the given timer, which starts counting from its full length again.
     */
    private inner class ToolInfoHandler(private val service: EasyDiagConnectionService, private val timer: KeepConnectionTimer) : (ToolInfo) -> Unit {
        override fun invoke(toolInfo: ToolInfo) {
            ignoreNextDisconnection = false
            Logger.i(tag, "Keep BLE Connection: Tool info SN: ${toolInfo.serialNumber}")
            if (commandDataMissing && toolInfo.commandResponse.data.isNotEmpty()) {
                handleToolInfo(toolInfo)
            }
            timer.start()
        }
    }

    private inner class KeepBleConnectionReference : (Boolean) -> Unit {
        override fun invoke(arg: Boolean) {
            keepBleConnection(arg)
        }
    }

    private inner class BackgroundScanCoroutine {
        /**
         * Checks the token before reading the VIN. A failure or unsuccessful answer only logs and
         * clears the ignore flag.
         */
        suspend fun run() {
            ApiRepository(ApiService.create()).validateToken(CommonRequest(token), true)
                .catch { e ->
                    Logger.i(tag, "Can't run background scan: validate token error: ${e.message}")
                    ignoreNextDisconnection = false
                }
                .collect { validateTokenResponse ->
                    if (validateTokenResponse.isSuccess == true) {
                        requestReadVin()
                    } else {
                        Logger.i(tag, "Can't run background scan: validate token not successful")
                        ignoreNextDisconnection = false
                    }
                }
        }
    }

    /**
     * Walks the stored addresses backwards using a one-element array as a counter shared by every
     * call. Example with two pairs: a miss at count 2 moves to the first pair, and a miss at count
     * 1 logs that no device was found and drops count to 0. Later calls then do nothing.
     */
    private inner class BackgroundScanDeviceHandler(
        private val count: IntArray,
        private val addresses: List<Pair<String, SerialNumberModel>>,
        private val service: EasyDiagConnectionService,
        private val manager: BluetoothManager,
        private val scanner: (Boolean?, BluetoothDevice) -> Unit
    ) : (Boolean?, BluetoothDevice) -> Unit {
        override fun invoke(isAvailable: Boolean?, device: BluetoothDevice) {
            if (count[0] > 0) {
                if (isAvailable == true) {
                    // A matching address zeroes the counter and starts a background read with
                    // origin "BS", passing the service's list when it has one.
                    val serialToAddressEntry = addresses.find { it.first == device.address }
                    if (serialToAddressEntry != null) {
                        count[0] = 0
                        val scannedSerial = serialToAddressEntry.second.scannedSerialNumber
                        Logger.i("BLE", "Background search completed: $scannedSerial is available, issuing read background")
                        if (service.serialNumberList !== null) {
                            readBackground(service, accessToken, token, service.serialNumberList!!, "BS")
                        } else {
                            readBackground(service, accessToken, token, from = "BS")
                        }
                    }
                }
                if (count[0] == 1) {
                    Logger.i("BLE", "Background search completed: no device found")
                }
                count[0]--
                if (count[0] > 0) {
                    val addressItem = manager.adapter.getRemoteDevice(addresses[count[0] - 1].first)
                    deviceApi?.searchDevice(addressItem, scanner)
                }
            }
        }
    }

    private inner class HealthCheckAction(private val option: Int, private val service: EasyDiagConnectionService) : () -> Unit {
        /**
         * Returns without a DeviceApi. A successful response with data stops the chain. An error
         * response goes to callApiAction with the token, the VIN and the error message.
         */
        override fun invoke() {
            val sdk = deviceApi ?: return
            val response = sdk.healthCheck(accessToken, token, option, 3)
            if (response.ok()) {
                Logger.i(tag, response.toString())
                val data = response.response as HealthCheckResponse?
                if (data != null) {
                    Logger.i(tag, "onNext: ${data.IsSuccess}")
                    service.stopBackgroundReading()
                }
            } else {
                Logger.i(tag, "onError: ${response.responseMessage}")
                val tokenValue = token
                val vinValue = vin
                val errorMessage = response.responseMessage
                val toolInfo = getToolInfo()
                callApiAction(tokenValue, vinValue, errorMessage, toolInfo)
            }
        }
    }

    private inner class KeepBleConnectionRefA : (Boolean) -> Unit {
        override fun invoke(arg: Boolean) {
            keepBleConnection(arg)
        }
    }

    private inner class ScanChangeRefB : (DeviceScanningStatus) -> Unit {
        override fun invoke(status: DeviceScanningStatus) {}
    }

    private inner class ConnectionStateRefB : ((DeviceConnectionStatus) -> Unit) {
        override fun invoke(status: DeviceConnectionStatus) {}
    }

    private inner class ConnectionStateRefC : ((DeviceConnectionStatus) -> Unit) {
        override fun invoke(status: DeviceConnectionStatus) {}
    }

    private inner class AnalyseVinAction(
        private val serialNumber: String,
        private val request: AnalyseVINRequest,
        private val service: EasyDiagConnectionService
    ) : () -> Unit {
        override fun invoke() {
            analyseVin()
        }

        /**
         * Missing request fields become empty strings, and the UUID comes from the current serial
         * list. Every outcome either starts an install or health check, or ends in callApiAction.
         */
        private fun analyseVin() {
            val sdk = deviceApi ?: return
            val response = sdk.analyseVin(
                accessToken,
                request.token ?: "",
                request.VIN ?: "",
                request.NC1701SerialNumber ?: "",
                request.scannedSerialNumber ?: "",
                request.getUUID(serialNumberList) ?: "",
                request.isDeviceInstall
            )
            if (response.ok()) {
                Logger.i(tag, response.toString())
                val data = response.response as AnalyseVINResponse?
                data?.let {
                    val isAutoInstall = ConsumerPreferences(service).isAutoInstall()
                    if (isAutoInstall) {
                        // Auto-install forces the install and asks for vehicle identification only
                        // when full diagnostics are allowed and the status requires
                        // identification.
                        installConfigFile(it.AllowFullDiagnostics && it.Status == AnalyseVINStatus.VehicleRequiresIdentification.status, true, true)
                    } else {
                        when (it.Status) {
                            AnalyseVINStatus.ConfigFileRequired.status -> {
                                installConfigFile(false, true, true)
                            }
                            AnalyseVINStatus.ConfigFileSupplied.status -> {
                                // When a config file was supplied, only the vehicle id is passed:
                                // the health check is opened for it and the parameters are read.
                                HealthCheckOpenTask(it.ConsumerVehicleId, service).invoke()
                            }
                            else -> {
                                // Any other status logs the reading with the diagnostic message
                                // for that status.
                                val tokenValue = token
                                val vinValue = request.VIN
                                val errorMessage = ResponseMessage.getAnalyseVINMessageForDiagnostics(it.Status)
                                val toolInfo = getToolInfo()
                                callApiAction(tokenValue, vinValue, errorMessage, toolInfo)
                            }
                        }
                    }
                }
            } else {
                Logger.i(tag, "onError: ${response.responseMessage}")
                val tokenValue = token
                val vinValue = request.VIN
                val errorMessage = response.responseMessage
                val toolInfo = getToolInfo()
                callApiAction(tokenValue, vinValue, errorMessage, toolInfo)
            }
        }
    }

    internal class ParametersReadHandler(
        private val first: Boolean,
        private val second: Boolean,
        private val service: EasyDiagConnectionService
    ) : (ParametersReadResult) -> Unit {

        /**
         * Takes the value of the parameter with pid 0x05. A missing parameter or a value that does
         * not parse gives 0.0, so the download goes ahead. Example: "0" downloads the file, and
         * "1" broadcasts the in-motion error with the read's error code.
         */
        override operator fun invoke(prr: ParametersReadResult) {
            var motionParam = prr.parameters.firstOrNull { it.pid == 0x05 }
            val motionMode: Double = motionParam?.value?.toDoubleOrNull() ?: 0.0

            when {
                motionMode == 0.0 -> {
                    // vehicle is not moving: download and install the configuration file
                    deviceApi
                            ?.downloadConfigFile(
                                    true,
                                    targetSerialNumber,
                                    first, second,
                                    ConfigFileProgressHandler(service),
                                    ConfigFileSuccessHandler(service))
                }
                else -> {
                    service.broadcastError("ReadMotionStatus.VehicleInMotion", BaseError.ParameterDescriptionNotAvailable, prr.errorCode)
                }
            }
        }

        internal class ConfigFileProgressHandler(private val service: EasyDiagConnectionService) : (InstallConfigFileProgressEnum) -> Unit {

            override operator fun invoke(ife: InstallConfigFileProgressEnum) {

                service.onInstallConfigStep(ife)
            }
        }

        internal class ConfigFileSuccessHandler(private val service: EasyDiagConnectionService) : (ConfigurationFileDownloadResult) -> Unit {

            override operator fun invoke(cfdr: ConfigurationFileDownloadResult) {

                service.onConfigFileDownloadResult(cfdr)
            }
        }
    }

    internal class OBD2ReadDTCsHandler(private val receiver: EasyDiagConnectionService) : (OBD2ReadDTCsResult) -> Unit {
        override operator fun invoke(prr: OBD2ReadDTCsResult) {
            receiver.onObd2ReadDtcsResult(prr)
        }
    }
    internal class HistoricDTCsHandler(private val receiver: EasyDiagConnectionService) : (OBD2ReadDTCsResult) -> Unit {
        override operator fun invoke(prr: OBD2ReadDTCsResult) {
            receiver.onObd2HistoricDtcsResult(prr)
        }
    }

    /**
     * keepAliveActive is true from the first tick until the countdown finishes or
     * keepBleConnection cancels it. Finishing disconnects the tool.
     */
    inner class KeepConnectionTimer(totalMillis: Long) : CountDownTimer(totalMillis, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            keepAliveActive = true
        }

        override fun onFinish() {
            keepAliveActive = false
            disconnectDevice()
        }
    }

    /**
     * Companion fields are JVM statics, so they outlive any one instance. The static helpers write
     * tokens and ids here before sending an intent, and onStartCommand reads them back.
     */
    companion object {

        private var restartPending = false
        /**
         * The last status the scanner reported.
         */
        private var scanningStatus: ScanningStatus? = null
        /**
         * Compared by the idle timer, which searches only when this is at least five minutes in
         * the past.
         */
        var lastScanTime: Long = 0
        /**
         * The shared device manager. It is built by initNebulaSdk and dropped by onUnbind and
         * ACTION_STOP_SERVICE.
         */
        internal var deviceApi: DeviceApi? = null
        private var keepAliveTimer: CountDownTimer? = null
        internal var backgroundReadTimer: CountDownTimer? = null
        private var idleScanTimer: CountDownTimer? = null
        private var keepAliveActive = false
        /**
         * Turned on by the background timer's ticks and ACTION_READ_BACKGROUND. It makes
         * tryToConnect connect on discovery and is half of isSdkReadyAndReading.
         */
        internal var backgroundReadEnabled = false
        /**
         * When set, a Disconnected status can skip resetting background reading. It is cleared by
         * that disconnection and by the token and tool-info handlers.
         */
        internal var ignoreNextDisconnection = false
        /**
         * True while a background chain runs. Timeouts, failures, stopBackgroundReading and
         * callApiAction clear it.
         */
        internal var readingInBackground = false
        /**
         * Set by handleToolInfo rather than by the Connected status, so a connection whose tool
         * info is deferred does not count as connected yet.
         */
        private var deviceConnected = false
        /**
         * Time of the last completed background read, in epoch milliseconds. A delay request can
         * set it in the future to hold reads back.
         */
        private var lastBackgroundReadTime: Long = 0
        private var localBinderRef: ConnectionListener? = null
        /**
         * serialNumber is the tool's own serial taken from tool info. targetSerialNumber is the
         * scanned serial the service searches for.
         */
        var serialNumber = ""
        var targetSerialNumber = ""
            private set
        var vin = ""
            private set
        internal var accessToken = ""
        internal var token = ""
        /**
         * -1 means no id; the DTC request methods ignore calls until a helper sets a real one.
         */
        internal var obdRequestId: Int = -1

        private fun startServiceAction(
            context: Context?,
            device: NebulaDevice? = null,
            action: String,
            extras: ((Intent) -> Unit)? = null
        ) {
            // The context must be non-null, because the !! below throws otherwise. The optional
            // extras lambda adds action-specific extras before the intent is sent.
            val intent = Intent(context, EasyDiagConnectionService::class.java)
            intent.action = action
            if (device != null) {
                intent.putExtra("NEBULA_DEVICE", device)
            }
            extras?.invoke(intent)
            context!!.startService(intent)
        }

        fun readVin(context: Context?, sn: String?, accessToken: String, token: String) {
            // Tokens are stored and pushed to an existing DeviceApi before the intent is sent, so
            // the read uses them.
            this.accessToken = accessToken
            this.token = token
            deviceApi?.setTokens(accessToken, token)
            val intent = Intent(context, EasyDiagConnectionService::class.java)
            intent.action = "ACTION_READ_VIN"
            intent.putExtra("SERIAL_NUMBER", sn)
            context!!.startService(intent)
        }

        fun refreshToken(context: Context?, accessToken: String, token: String) {
            this.accessToken = accessToken
            this.token = token
            val intent = Intent(context, EasyDiagConnectionService::class.java)
            intent.action = "ACTION_REFRESH_TOKEN"
            context!!.startService(intent)
        }

        fun restart(context: Context?, accessToken: String, token: String, sn: String?) {
            this.accessToken = accessToken
            this.token = token
            val intent = Intent(context, EasyDiagConnectionService::class.java)
            intent.action = "ACTION_RESTART"
            intent.putExtra("SERIAL_NUMBER", sn)
            context!!.startService(intent)
        }

        fun scanAndConnect(
            context: Context?,
            sn: String?,
            accessToken: String,
            token: String,
            list: ArrayList<SerialNumberModel>? = null
        ) {
            this.accessToken = accessToken
            this.token = token
            val intent = Intent(context, EasyDiagConnectionService::class.java)
            intent.action = "ACTION_SCAN_AND_CONNECT"
            // Specific-serial mode is requested exactly when no list is given. In that case an
            // empty list is sent, and onStartCommand keeps the previous one.
            intent.putExtra("SPECIFIC_SN_SEARCH", list == null)
            intent.putExtra("SERIAL_NUMBER", sn)
            intent.putParcelableArrayListExtra("LIST_SERIAL_NUMBER", list ?: ArrayList())
            context!!.startService(intent)
        }

        fun initialize(context: Context?, accessToken: String, token: String) {
            this.accessToken = accessToken
            this.token = token
            startServiceAction(context, action = "ACTION_INIT")
        }

        fun readObdDtc(context: Context?, accessToken: String, token: String, requestId: Int?) {
            this.accessToken = accessToken
            this.token = token
            // requestId must be non-null. It is stored statically because onStartCommand reads
            // obdRequestId rather than an extra.
            obdRequestId = requestId!!
            deviceApi?.setTokens(accessToken, token)
            startServiceAction(context, action = "ACTION_OBD_READ_DTC")
        }

        fun readObdHistoricDtc(context: Context?, accessToken: String, token: String, requestId: Int?) {
            this.accessToken = accessToken
            this.token = token
            obdRequestId = requestId!!
            deviceApi?.setTokens(accessToken, token)
            startServiceAction(context, action = "ACTION_OBD_READ_HISTORIC_DTC")
        }

        fun readObdPendingDtc(context: Context?, accessToken: String, token: String, requestId: Int?) {
            this.accessToken = accessToken
            this.token = token
            obdRequestId = requestId!!
            deviceApi?.setTokens(accessToken, token)
            startServiceAction(context, action = "ACTION_OBD_READ_PENDING_DTC")
        }

        fun readBackground(
            context: Context?,
            accessToken: String,
            token: String,
            listSN: ArrayList<SerialNumberModel> = ArrayList(),
            from: String
        ) {
            // When DetectionActivitiesService is not running, that service is started instead and
            // no read intent is sent. Otherwise the read intent is sent directly.
            this.accessToken = accessToken
            this.token = token
            val intent = Intent(context, EasyDiagConnectionService::class.java)
            intent.action = "ACTION_READ_BACKGROUND"
            intent.putExtra("FROM", from)
            intent.putParcelableArrayListExtra("LIST_SERIAL_NUMBER", listSN)
            if (!ActivityUtils.isServiceRunning(context!!, DetectionActivitiesService::class.java)) {
                Log.d("BG", "startDetectionActivitiesService()")
                DetectionActivitiesService.start(context)
            } else {
                Log.d("BG", "try to read background with start service")
                // From Android 8, startService can throw when the app is in the background. Here
                // the exception is printed and the read is dropped.
                try {
                    context.startService(intent)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }

        fun readParameters(context: Context?) {
            startServiceAction(context, action = "ACTION_READ_PARAMETERS")
        }

        fun startRescueFailedUpdate(context: Context?, retryUpdate: Boolean) {
            startServiceAction(context, null, "ACTION_RESCUE_FAILED_UPDATE") {
                it.putExtra("FIRMWARE_RETRY_UPDATE", retryUpdate)
            }
        }

        fun requestFirmwareUpdate(context: Context?) {
            startServiceAction(context, action = "ACTION_START_FIRMWARE_UPDATE")
        }

        fun stopReadBackground(context: Context?) {
            startServiceAction(context, action = "ACTION_STOP_READ_BACKGROUND")
        }

        fun startScan(context: Context?) {
            startServiceAction(context, action = "ACTION_SCAN_BLE")
        }

        fun stopScan(context: Context?) {
            startServiceAction(context, action = "ACTION_STOP_SCAN_BLE")
        }

        fun stopEasyDiagService(context: Context?) {
            startServiceAction(context, action = "ACTION_STOP_SERVICE")
        }

        fun submitLogsAndClear(context: Context?, requestId: Int = -1) {
            // A null context does nothing, unlike the helpers that assert a context.
            if (context != null) {
                startServiceAction(context, null, "ACTION_SUBMIT_LOGS_AND_CLEAR") {
                    it.putExtra("API_CALL_ID", requestId)
                }
            }
        }

        fun isBackgroundFresh(): Boolean {
            // Fresh for five minutes after lastBackgroundReadTime. With a last read at t, this
            // holds up to t+300000 ms and fails after that.
            return lastBackgroundReadTime + 300000L >= System.currentTimeMillis()
        }

        fun isDeviceConnected(): Boolean {
            // Asks DeviceApi for its connection status instead of using the deviceConnected flag.
            // It is false when no DeviceApi exists.
            if (deviceApi != null) {
                if (deviceApi?.connectionStatus()?.status == ConnectionStatus.Connected) {
                    return true
                }
            }
            return false
        }

        fun isSdkReadyAndReading(): Boolean {
            // Every chain step checks this, so clearing either flag ends the chain at its next
            // step.
            return backgroundReadEnabled && readingInBackground
        }

        fun isScanRunning(): Boolean {
            return scanningStatus == ScanningStatus.Scanning
        }

        fun isSdkReading(): Boolean {
            return deviceApi != null && readingInBackground
        }

        fun isBackgroundReady(): Boolean {
            return deviceApi != null && backgroundReadEnabled
        }

        fun getToolInfo(): ToolInfo? {
            // Tool info from DeviceApi combined with the stored tool serial through forNC1701SN.
            // It is null without a DeviceApi.
            return deviceApi?.toolInfo()?.forNC1701SN(serialNumber)
        }

        fun analyseVin(context: Context?, analyseVINRequest: AnalyseVINRequest, requestId: Int = -1) {
            if (context != null) {
                startServiceAction(context, null, "ACTION_ANALYSE_VIN_API") {
                    it.putExtra("ANALYSE_VIN_REQUEST", analyseVINRequest)
                    it.putExtra("API_CALL_ID", requestId)
                }
            }
        }

        fun checkUpdateNeeded(context: Context?, firmwareVersion: String, firmwareStatus: String) {
            // Both values are sent as strings. handleFirmwareStatus compares the status with
            // FirmwareStatusType names.
            startServiceAction(context, null, "ACTION_CHECK_UPDATE_NEEDED") {
                it.putExtra("FIRMWARE_VERSION", firmwareVersion)
                it.putExtra("FIRMWARE_STATUS", firmwareStatus)
            }
        }

        fun delayReadBackground(context: Context?) {
            startServiceAction(context, action = "ACTION_DELAY_READ_BACKGROUND")
        }

        fun disconnect(context: Context?) {
            startServiceAction(context, action = "ACTION_DISCONNECT_DEVICE")
        }

        fun eraseConfigFile(context: Context?) {
            startServiceAction(context, action = "ACTION_ERASE_CONFIG_FILE")
        }

        fun executeDtcs(context: Context?) {
            startServiceAction(context, action = "ACTION_EXECUTE_DTCs")
        }

        fun closeHealthCheck(context: Context?, healthCheckCloseRequest: HealthCheckCloseRequest, requestId: Int = -1) {
            if (context != null) {
                startServiceAction(context, null, "ACTION_HEALTH_CHECK_CLOSE_API") {
                    it.putExtra("HEALTH_CHECK_CLOSE_REQUEST", healthCheckCloseRequest)
                    it.putExtra("API_CALL_ID", requestId)
                }
            }
        }

        fun openHealthCheck(context: Context?, healthCheckOpenRequest: HealthCheckOpenRequest, requestId: Int = -1) {
            if (context != null) {
                startServiceAction(context, null, "ACTION_HEALTH_CHECK_OPEN_API") {
                    it.putExtra("HEALTH_CHECK_OPEN_REQUEST", healthCheckOpenRequest)
                    it.putExtra("API_CALL_ID", requestId)
                }
            }
        }

        fun sendHealthCheckTelematicsData(
            context: Context?,
            healthCheckTelematicsDataRequest: HealthCheckTelematicsDataRequest,
            requestId: Int = -1
        ) {
            if (context != null) {
                startServiceAction(context, null, "ACTION_HEALTH_CHECK_TELEMATICS_DATA_API") {
                    it.putExtra("HEALTH_CHECK_TELEMATICS_DATA_REQUEST", healthCheckTelematicsDataRequest)
                    it.putExtra("API_CALL_ID", requestId)
                }
            }
        }

        fun requestInstallConfigFile(context: Context?, needVehicleIdentify: Boolean) {
            startServiceAction(context, null, "ACTION_INSTALL_CONFIG_FILE") {
                it.putExtra("NEED_VEHICLE_IDENTIFY", needVehicleIdentify)
            }
        }

        fun keepDeviceConnection(context: Context?) {
            startServiceAction(context, action = "ACTION_KEEP_DEVICE_CONNECTION")
        }

        fun listSerialNumbers(context: Context?, token: String, requestId: Int = -1) {
            if (context != null) {
                startServiceAction(context, null, "ACTION_LIST_SERIAL_NUMBER_API") {
                    // The token goes in the LIST_SERIAL_NUMBER_REQUEST extra, and onStartCommand
                    // passes it on to SerialNumberListTask.
                    it.putExtra("LIST_SERIAL_NUMBER_REQUEST", token)
                    it.putExtra("API_CALL_ID", requestId)
                }
            }
        }

        fun readIgnition(context: Context?) {
            startServiceAction(context, action = "ACTION_READ_IGNITION")
        }

        fun readMotion(context: Context?) {
            startServiceAction(context, action = "ACTION_READ_MOTION")
        }
    }

//    DEVICE GETTERS

    fun getSerialNumberList(): ArrayList<SerialNumberModel>? {
        // Read by the background and idle timers to decide which addresses to search.
        return serialNumberList
    }

    fun setSerialNumberList(list: ArrayList<SerialNumberModel>?) {
        serialNumberList = list
    }

    fun getConnectedDevice(): NebulaDevice? {
        return connectedDevice
    }

    fun isCommandDataMissing(): Boolean {
        return commandDataMissing
    }

    fun getTag(): String {
        return tag
    }
}
