/*
 * Declares every operation on the diagnostic dongle and its cloud services, then, in the region
 * below, gives each one the short name its callers use, as a default method that only forwards its
 * arguments. Device work such as scanning, connecting, reading, firmware and configuration reports
 * back through completion lambdas. Cloud work (VIN analysis, health checks, serial numbers)
 * returns a ResponseWrapper directly, so those calls block the calling thread until the
 * implementation returns. An implementer writes only the abstract members; the short names need no
 * code of their own.
 */
package app.ble

import android.bluetooth.BluetoothDevice

import com.galradex.nebualasdk.Data.APIResults.AnalyseVINResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckOpenResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckResponse
import com.galradex.nebualasdk.Data.APIResults.ListSerialNumberResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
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
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import com.galradex.nebualasdk.Data.SDKResults.ScriptDTCsResult
import com.galradex.nebualasdk.Data.SDKResults.VINReadResult
import com.galradex.nebualasdk.Data.ToolInfo
import com.galradex.nebualasdk.Data.Values.InstallConfigFileProgressEnum
import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckCloseRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckOpenRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckTelematicsDataRequest

/**
 * The device facade: NebulaDeviceManager implements the abstract members, and
 * EasyDiagConnectionService calls the short names at the bottom, each joined to the member that
 * does the work.
 */
interface DeviceApi {
    /**
     * The timeout is in milliseconds; scan() always passes SCAN_TIMEOUT_MS, so a scan started that
     * way ends after 30000 ms.
     */
    fun startScanning(scanTimeout: Long)
    fun stopScanning()
    fun connectDevice(nebulaDevice: NebulaDevice)
    /**
     * The listener receives a success flag together with the device it concerns, so one listener
     * can serve several connection attempts.
     */
    fun connectDeviceWithListener(device: BluetoothDevice, statusListener: (Boolean, BluetoothDevice) -> Unit)
    fun disconnect()
    fun removeDevice(device: BluetoothDevice)
    /**
     * Takes three handlers: one for changes of scanning status, one called for each discovered
     * device, and one for changes of connection status.
     */
    fun setCallbacks(deviceScanningStatusChangeHandler: (DeviceScanningStatus) -> Unit,
                     deviceDiscoveredHandler: (NebulaDevice) -> Unit,
                     deviceConnectionStatusChangeHandler: (DeviceConnectionStatus) -> Unit)
    /**
     * Both strings are passed on as given; setTokens forwards to this method without changing
     * them.
     */
    fun updateCredentials(accessToken: String, token: String)
    fun getConnectionStatus(): DeviceConnectionStatus
    /**
     * Reports through a callback. checkFirmwareRescue depends on this form because it must wait
     * for the tool's firmware status.
     */
    fun getToolInfo(completionHandler: (ToolInfo) -> Unit)
    /**
     * Returns at once, with null when no tool info is available yet. toolInfo() exposes this
     * synchronous form.
     */
    fun getDeviceToolInfo(): ToolInfo?
    fun readParameters(filterPIDs: Array<Int> = arrayOf(), completionHandler: (ParametersReadResult) -> Unit)
    fun readMotionStatus(completionHandler: (MotionReadStatusResult) -> Unit)
    fun readIgnitionStatus(completionHandler: (IgnitionReadStatusResult) -> Unit)
    fun readVin(completionHandler: (VINReadResult) -> Unit)
    fun executeScriptDTCs(deviceIdentifier: String, scriptId: Int, completionHandler: (ScriptDTCsResult) -> Unit)
    /**
     * These three reads all deliver an OBD2ReadDTCsResult and differ only in which set of trouble
     * codes they ask for.
     */
    fun readOBD2DTCs(deviceId: Int, completionHandler: (OBD2ReadDTCsResult) -> Unit)
    fun readHistoricDTCs(deviceId: Int, completionHandler: (OBD2ReadDTCsResult) -> Unit)
    fun readPendingDTCs(deviceId: Int, completionHandler: (OBD2ReadDTCsResult) -> Unit)
    fun isLatestFirmwareVersion(firmwareVersion: String, completionHandler: (Boolean) -> Unit)
    fun closePreviousProgramming(completionHandler: (Boolean) -> Unit)
    fun startFirmwareUpdate(progressHandler: (FirmwareProgress) -> Unit, completionHandler: (Boolean) -> Unit)
    fun downloadConfigFile(resetFirst: Boolean,
                           deviceIdentifier: String,
                           forceInstall: Boolean,
                           verifyData: Boolean,
                           progressUpdate: (InstallConfigFileProgressEnum) -> Unit,
                           completionHandler: (ConfigurationFileDownloadResult) -> Unit)
    fun eraseConfigFile(completionHandler: (ConfigurationFileEraseResult) -> Unit)
    /**
     * Takes seven flat arguments. The overload further down builds them from an AnalyseVINRequest.
     */
    fun analyseVin(accessToken: String, token: String, VIN: String, NC1701SerialNumber: String, scannedSerialNumber: String, bleConnectUUID: String, forceRefresh: Boolean): ResponseWrapper<AnalyseVINResponse>
    fun healthCheckOpen(accessToken: String, token: String, troubleShootTaskId: Int): ResponseWrapper<HealthCheckOpenResponse>
    fun healthCheck(accessToken: String, token: String, troubleShootTaskId: Int, endHealthCheck: Int): ResponseWrapper<HealthCheckResponse>
    fun submitReadResult(accessToken: String, token: String, troubleShootTaskId: Int, readResult: ReadResult): ResponseWrapper<HealthCheckResponse>
    /**
     * The only health-check call here that takes no access token or token.
     */
    fun sendParameters(troubleShootTaskId: Int, readResult: ReadResult): ResponseWrapper<HealthCheckResponse>
    /**
     * Returns only a success flag. uploadLogs passes the whole log text through it as one message.
     */
    fun sendRawMessage(message: String): Boolean
    fun listSerialNumbers(accessToken: String, token: String): ResponseWrapper<ListSerialNumberResponse>

    // region Names EasyDiagConnectionService calls
    fun scan() = startScanning(SCAN_TIMEOUT_MS)
    fun stopScan() = stopScanning()
    fun connect(device: NebulaDevice) = connectDevice(device)
    /**
     * The callback accepts a nullable Boolean. A Kotlin function type accepts a wider parameter
     * type, so the callback fits where a (Boolean, BluetoothDevice) listener is expected.
     */
    fun searchDevice(device: BluetoothDevice, callback: (Boolean?, BluetoothDevice) -> Unit) = connectDeviceWithListener(device, callback)
    // Forgets the discovered name, so the device is reported again when the service asks to connect.
    fun registerDevice(device: BluetoothDevice) = removeDevice(device)
    fun setTokens(accessToken: String, token: String) = updateCredentials(accessToken, token)
    fun connectionStatus() = getConnectionStatus()
    fun toolInfo(): ToolInfo? = getDeviceToolInfo()
    fun readMotion(callback: (MotionReadStatusResult) -> Unit) = readMotionStatus(callback)
    fun readIgnition(callback: (IgnitionReadStatusResult) -> Unit) = readIgnitionStatus(callback)
    fun executeDtcs(deviceIdentifier: String, scriptId: Int, callback: (ScriptDTCsResult) -> Unit) = executeScriptDTCs(deviceIdentifier, scriptId, callback)
    fun readObdDtcs(deviceId: Int, callback: (OBD2ReadDTCsResult) -> Unit) = readOBD2DTCs(deviceId, callback)
    fun readObdHistoricDtcs(deviceId: Int, callback: (OBD2ReadDTCsResult) -> Unit) = readHistoricDTCs(deviceId, callback)
    fun readObdPendingDtcs(deviceId: Int, callback: (OBD2ReadDTCsResult) -> Unit) = readPendingDTCs(deviceId, callback)
    fun isLatestFirmware(firmwareVersion: String, callback: (Boolean) -> Unit) = isLatestFirmwareVersion(firmwareVersion, callback)
    // A rescue is due when the tool reports a flash left ready or a programming session left open.
    fun checkFirmwareRescue(callback: (Boolean) -> Unit) = getToolInfo {
        callback(it.firmwareStatus in listOf(FirmwareStatusType.ReadyToFlash, FirmwareStatusType.ProgrammingOpenPartition1, FirmwareStatusType.ProgrammingOpenPartition2))
    }
    fun rescueFirmware(callback: (Boolean) -> Unit) = closePreviousProgramming(callback)
    fun updateFirmware(progressHandler: (FirmwareProgress) -> Unit, completionHandler: (Boolean) -> Unit) = startFirmwareUpdate(progressHandler, completionHandler)
    fun installConfigFile(resetFirst: Boolean, deviceIdentifier: String, identifyVehicle: Boolean, forceInstall: Boolean,
                          progressUpdate: (InstallConfigFileProgressEnum) -> Unit,
                          completionHandler: (ConfigurationFileDownloadResult) -> Unit) =
        downloadConfigFile(resetFirst, deviceIdentifier, identifyVehicle, forceInstall, progressUpdate, completionHandler)
    /**
     * Each null field of the request becomes an empty string before the call. The request's
     * isDeviceInstall flag is passed as forceRefresh.
     */
    fun analyseVin(accessToken: String, request: AnalyseVINRequest) =
        analyseVin(accessToken, request.token ?: "", request.VIN ?: "", request.NC1701SerialNumber ?: "", request.scannedSerialNumber ?: "", request.bleConnectUUID ?: "", request.isDeviceInstall)
    /**
     * The request's consumerVehicleId is passed in the troubleShootTaskId position, and a null
     * token becomes an empty string.
     */
    fun openHealthCheck(accessToken: String, request: HealthCheckOpenRequest) =
        healthCheckOpen(accessToken, request.token ?: "", request.consumerVehicleId)
    // Type 2 closes a health check the app opened on request (HealthCheckCloseTask).
    fun closeHealthCheck(accessToken: String, request: HealthCheckCloseRequest) =
        healthCheck(accessToken, request.token ?: "", request.healthCheckId, 2)
    /**
     * A request without a readResult sends a newly constructed ReadResult() rather than failing.
     */
    fun sendTelematicsData(accessToken: String, request: HealthCheckTelematicsDataRequest) =
        submitReadResult(accessToken, request.token ?: "", request.healthCheckId, request.readResult ?: ReadResult())
    fun uploadLogs(logs: String): Boolean = sendRawMessage(logs)
    // endregion

    companion object {
        /** How long scan() searches before the scanner reports IdleTimedOut. */
        const val SCAN_TIMEOUT_MS = 30000L
    }
}
