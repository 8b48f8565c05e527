package com.octo.mbcd.consumer.core.ble_easydiag_device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.CountDownTimer
import app.ble.Logger
import app.datetime.ConsumerPreferences
import com.galradex.nebualasdk.Data.APIResults.AnalyseVINResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckResponse
import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
import com.galradex.nebualasdk.Data.ToolInfo
import com.galradex.nebualasdk.Data.forNC1701SN
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.status_response.AnalyseVINStatus
import com.octo.mbcd.consumer.api.status_response.ResponseMessage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect

@Singleton
class EasyDiagConnectionService @Inject constructor(
    val context: Context
) : BaseConnectionService(context) {
    private var intentServiceStarted = false

    private inner class KeepBleConnectionRef : (Boolean) -> Unit {
        override fun invoke(arg: Boolean) {
            keepBLEConnection(arg)
        }
    }

    private inner class CallApiErrorHandler : (Throwable) -> Unit {
        override fun invoke(it: Throwable) {
            Logger.i(TAG, "onError: ${it.message}")
        }
    }

    private inner class ResultCollector : (Boolean) -> Unit {
        override fun invoke(it: Boolean) {
            Logger.i(TAG, "onNext - result: $it")
        }
    }

    inner class KeepConnectionTimer(totalMillis: Long) : CountDownTimer(totalMillis, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            isKeepAliveActive = true
        }

        override fun onFinish() {
            // While a background read is running the timer restarts at once instead of querying
            // the tool, so the keep-alive request never overlaps a read.
            if (isReadingInBackground) {
                start()
            } else {
                // Marked disconnected until the tool answers; the handler clears the flag once
                // tool info comes back.
                isBackgroundDisconnected = true
                nebulaSdk?.requestToolInfo(ToolInfoHandler(this@EasyDiagConnectionService, this))
            }
        }
    }

    private inner class ToolInfoHandler(private val service: EasyDiagConnectionService, private val timer: KeepConnectionTimer) : (ToolInfo) -> Unit {
        override fun invoke(toolInfo: ToolInfo) {
            isBackgroundDisconnected = false
            Logger.i(TAG, "Keep BLE Connection: Tool info SN: ${toolInfo.serialNumber}")
            // Tool info goes on to the API only when a request is pending and the tool returned a
            // non-empty payload; an empty response still keeps the keep-alive cycle going.
            if (isToolInfoPending && toolInfo.commandResponse.data.isNotEmpty()) {
                processToolInfoForApi(toolInfo)
            }
            // Restarting the timer here means the next keep-alive round waits for this reply; if
            // the tool never answers, the timer is not restarted.
            timer.start()
        }
    }

    private inner class KeepBleConnectionReference : (Boolean) -> Unit {
        override fun invoke(arg: Boolean) {
            keepBLEConnection(arg)
        }
    }

    private inner class BackgroundScanCoroutine {
        suspend fun run() {
            ApiRepository(ApiService.create()).validateToken(CommonRequest(token), true)
                .catch { e ->
                    Logger.i(TAG, "Can't run background scan: validate token error: ${e.message}")
                    // The flag is cleared on a failed token check so the keep-alive timer is not
                    // left in the disconnected state when no scan follows.
                    isBackgroundDisconnected = false
                }
                .collect { validateTokenResponse ->
                    if (validateTokenResponse.isSuccess == true) {
                        // The VIN is read only after the token has been validated.
                        readVin()
                    } else {
                        Logger.i(TAG, "Can't run background scan: validate token not successful")
                        isBackgroundDisconnected = false
                    }
                }
        }
    }

    private inner class BackgroundScanDeviceHandler(
        private val count: IntArray,
        private val addresses: List<Pair<String, SerialNumberModel>>,
        private val service: EasyDiagConnectionService,
        private val manager: BluetoothManager,
        private val scanner: (Boolean?, BluetoothDevice) -> Unit
    ) : (Boolean?, BluetoothDevice) -> Unit {
        override fun invoke(isAvailable: Boolean?, device: BluetoothDevice) {
            // count[0] is a shared countdown of addresses still to probe; a value of zero or less
            // means the search is over, so callbacks that arrive after a match or after the last
            // address are ignored.
            if (count[0] > 0) {
                if (isAvailable == true) {
                    val serialToAddressEntry = addresses.find { it.first == device.address }
                    if (serialToAddressEntry != null) {
                        // Setting the count to zero first stops the decrement and re-probe below
                        // from checking any further addresses once a match has started the
                        // background read.
                        count[0] = 0
                        val scannedSerial = serialToAddressEntry.second.scannedSerialNumber
                        Logger.i("BLE", "Background search completed: $scannedSerial is available, issuing read background")
                        if (service.serialNumberList !== null) {
                            startReadBackground(service, accessToken, token, service.serialNumberList!!, "BS")
                        } else {
                            startReadBackground(service, accessToken, token, source = "BS")
                        }
                    }
                }
                // A count of one here means the last address has just been probed without a match,
                // so this is the final callback of the search.
                if (count[0] == 1) {
                    Logger.i("BLE", "Background search completed: no device found")
                }
                count[0]--
                if (count[0] > 0) {
                    // Addresses are probed from the end of the list backwards; with three
                    // addresses, the counts 3, 2, 1 probe indices 2, 1, 0, each new probe passing
                    // the same scanner callback.
                    val addressItem = manager.adapter.getRemoteDevice(addresses[count[0] - 1].first)
                    nebulaSdk?.checkDeviceAvailability(addressItem, scanner)
                }
            }
        }
    }

    private inner class HealthCheckAction(private val option: Int, private val service: EasyDiagConnectionService) : () -> Unit {
        override fun invoke() {
            val sdk = nebulaSdk ?: return
            // The health check runs synchronously on the calling thread; the final argument 3 is
            // passed to the SDK unchanged.
            val response = sdk.healthCheck(accessToken, token, option, 3)
            if (response.ok()) {
                Logger.i(TAG, response.toString())
                val data = response.response as HealthCheckResponse?
                if (data != null) {
                    Logger.i(TAG, "onNext: ${data.isSuccess}")
                    // A successful health check with a parsed response ends the background read; a
                    // null payload leaves it running.
                    service.stopBackgroundRead()
                }
            } else {
                Logger.i(TAG, "onError: ${response.responseMessage}")
                val tokenValue = token
                val vinValue = cachedVin
                val errorMessage = response.responseMessage
                val toolInfo = nebulaSdk?.currentToolInfo()?.let { forNC1701SN(it, serialNumber) }
                // A failed health check reports the cached VIN and the SDK error message, along
                // with the current tool info when the SDK has any.
                processToolInfoForApi(tokenValue, vinValue, errorMessage, toolInfo)
            }
        }
    }

    private inner class KeepBleConnectionRefA : (Boolean) -> Unit {
        override fun invoke(arg: Boolean) {
            keepBLEConnection(arg)
        }
    }

    private inner class HealthCheckOpenTask : HealthcheckTask {
        override fun sendOpenResponse() {}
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

        private fun analyseVin() {
            val sdk = nebulaSdk ?: return
            // Missing request fields are sent as empty strings, because the SDK call takes
            // non-null values.
            val response = sdk.analyseVin(
                serialNumber,
                request.token ?: "",
                request.vin ?: "",
                request.nc1701SerialNumber ?: "",
                request.scannedSerialNumber ?: "",
                request.getUUID(serialNumberList),
                request.isDeviceInstall
            )
            if (response.ok()) {
                Logger.i(TAG, response.toString())
                val data = response.response as AnalyseVINResponse?
                data?.let {
                    val isAutoInstall = ConsumerPreferences(service).isAutoInstall()
                    if (isAutoInstall) {
                        // With auto-install on, the install flow always runs; full diagnostics are
                        // requested only when the VIN analysis both allows them and reports that
                        // the vehicle needs identification.
                        processInstallApi(it.allowFullDiagnostics && it.status == AnalyseVINStatus.VehicleRequiresIdentification.status, true, true)
                    } else {
                        when (it.status) {
                            AnalyseVINStatus.ConfigFileRequired.status -> {
                                processInstallApi(false, true, true)
                            }
                            AnalyseVINStatus.ConfigFileSupplied.status -> {
                                // When a config file was supplied, only the vehicle id is passed
                                // and the other install flags keep their defaults.
                                processInstallApi(consumerVehicleId = it.consumerVehicleId)
                            }
                            else -> {
                                val tokenValue = token
                                val vinValue = request.vin
                                // Any other status is reported as a diagnostics error, with a
                                // message mapped from that status.
                                val errorMessage = ResponseMessage.getAnalyseVINMessageForDiagnostics(it.status)
                                val toolInfo = nebulaSdk?.currentToolInfo()?.let { forNC1701SN(it, EasyDiagConnectionService.serialNumber) }
                                processToolInfoForApi(tokenValue, vinValue, errorMessage, toolInfo)
                            }
                        }
                    }
                }
            } else {
                Logger.i(TAG, "onError: ${response.responseMessage}")
                val tokenValue = token
                val vinValue = request.vin
                val errorMessage = response.responseMessage
                val toolInfo = nebulaSdk?.currentToolInfo()?.let { forNC1701SN(it, EasyDiagConnectionService.serialNumber) }
                processToolInfoForApi(tokenValue, vinValue, errorMessage, toolInfo)
            }
        }
    }
}
