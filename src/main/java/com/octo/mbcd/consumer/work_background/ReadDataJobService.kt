/*
 * Runs a background vehicle reading as a chain of broadcast steps and reports the outcome to the
 * backend. onStartJob reads the job extras and registers eleven receivers, then asks
 * EasyDiagConnectionService to either read the VIN or scan and connect first. Each receiver
 * handles one step's result and starts the next: connect, VIN read, VIN analysis, parameter read,
 * health-check open, telematics upload, DTC read, then health-check close. The fields
 * serialNumber, token, vin, readResult and healthCheckId carry state from one step to the next. An
 * unsuccessful VIN read, a disconnect, a time-out or a failed execution goes to callApiAction,
 * which logs the outcome and ends the job.
 */
package com.octo.mbcd.consumer.work_background

import android.annotation.SuppressLint
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.galradex.nebualasdk.Data.APIResults.AnalyseVINResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckOpenResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.galradex.nebualasdk.Data.APIResults.SerialNumberModel
import com.galradex.nebualasdk.Data.NebulaDevice
import com.galradex.nebualasdk.Data.SDKResults.OBD2ReadDTCsResult
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import com.galradex.nebualasdk.Data.SDKResults.VINReadResult
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckCloseRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckOpenRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckTelematicsDataRequest
import com.octo.mbcd.consumer.api.requestobject.LogBackgroundReadingRequest
import com.octo.mbcd.consumer.api.status_response.ResponseMessage
import com.octo.mbcd.consumer.core.MBCDApplication
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import app.ble.Logger
import app.datetime.ActivityUtils
import app.datetime.ConsumerPreferences
import app.datetime.IntentKeys
import com.octo.mbcd.consumer.api.Constants
import java.util.ArrayList

class ReadDataJobService : JobService() {

    private val tag: String = ReadDataJobService::class.java.simpleName
    private var nebulaDevice: NebulaDevice? = null
    /**
     * Stays -1 until healthCheckOpenReceiver stores the id returned by the backend. The DTC read
     * and closeHealthCheck both read this field later.
     */
    private var healthCheckId: Int = -1
    /**
     * Set by deviceConnectedReceiver from the NC1701_SERIAL_NUMBER extra and sent in the VIN
     * analysis request. A local val in onStartJob shadows it.
     */
    private var token = ""
    private var serialNumber = ""
    /**
     * Parsed in onStartJob from the JSON list extra.
     */
    private var serialNumbers: ArrayList<SerialNumberModel>? = null
    /**
     * Sent with every health-check and analysis request. The response receivers ignore any
     * broadcast whose API_CALL_ID extra differs, and a missing extra reads as -1, so it never
     * matches.
     */
    private val apiCallId = 1
    private var jobParameters: JobParameters? = null
    /**
     * Holds the parameter read between openHealthCheck and the open response, because the open
     * request carries only the token and the vehicle id.
     */
    private var readResult: ReadResult? = null
    /**
     * Empty until a successful VIN read. It is then reused in the analysis request and in the
     * outcome reports from the analysis and execute-failed receivers.
     */
    private var vin: String = ""
    /**
     * The consumer vehicle id from the job extras. -1 means it was absent.
     */
    private var requestId = -1

    /**
     * On API 33 (TIRAMISU) and above, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
     * this app. Below that, only senders holding IntentKeys.RECEIVER_PERMISSION can reach the
     * receiver.
     */
    private fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter, IntentKeys.RECEIVER_PERMISSION, null)
        }
    }

    /**
     * Called from onStopJob and after a successful health-check close. unregisterReceiver throws
     * for a receiver that is not currently registered.
     */
    private fun unregisterAppReceivers() {
        unregisterReceiver(deviceConnectedReceiver)
        unregisterReceiver(readVinReceiver)
        unregisterReceiver(analyseVinResponseReceiver)
        unregisterReceiver(readParametersReceiver)
        unregisterReceiver(healthCheckOpenReceiver)
        unregisterReceiver(telematicsDataReceiver)
        unregisterReceiver(healthCheckCloseReceiver)
        unregisterReceiver(readDtcReceiver)
        unregisterReceiver(deviceDisconnectedReceiver)
        unregisterReceiver(executeFailedReceiver)
        unregisterReceiver(deviceTimeOutReceiver)
    }

    @SuppressLint("CheckResult")
    private fun closeHealthCheck(healthCheckId: Int) {
        EasyDiagConnectionService.closeHealthCheck(
            this,
            HealthCheckCloseRequest(
                consumerPreferences.getToken(),
                healthCheckId
            ),
            apiCallId
        )
    }

    @SuppressLint("CheckResult")
    private fun openHealthCheck(readResult: ReadResult?) {
        this.readResult = readResult
        val healthCheckOpenRequest =
            HealthCheckOpenRequest(consumerPreferences.getToken(), requestId)
        EasyDiagConnectionService.openHealthCheck(
            this,
            healthCheckOpenRequest,
            apiCallId
        )
    }

    @SuppressLint("CheckResult")
    private fun sendTelematicsData(healthCheckId: Int, readResult: ReadResult?) {
        EasyDiagConnectionService.sendHealthCheckTelematicsData(
            this,
            HealthCheckTelematicsDataRequest(
                consumerPreferences.getToken(), healthCheckId, readResult
            ),
            apiCallId
        )
    }

    override fun onStartJob(params: JobParameters): Boolean {
        Logger.log(tag, "onStartJob")
        this.jobParameters = params

        // A missing serial number reads as "", which fails the emptiness check below.
        serialNumber = params.extras.getString(Constants.KEY_SERIAL_NUMBER, "")
        // A missing vehicle id reads as -1, so the check below ends the job.
        requestId = params.extras.getInt(Constants.KEY_CONSUMER_VEHICLE_ID, -1)

        val listSN = params.extras.getString(
            Constants.KEY_LIST_SERIAL_NUMBER, ""
        )
        // Gson returns null for an empty string, so a missing list leaves serialNumbers null.
        serialNumbers = Gson().fromJson(
            listSN, object : TypeToken<ArrayList<SerialNumberModel>>() {}.type
        )
        Logger.log(tag, "$serialNumber - $requestId")

        // All receivers are registered before the connection service is started, so no step's
        // broadcast arrives before its handler exists.
        registerAppReceiver(
            deviceConnectedReceiver,
            IntentFilter("EASY_DIAG_DEVICE_CONNECTED")
        )
        registerAppReceiver(
            readVinReceiver, IntentFilter("EASY_DIAG_READ_VIN")
        )
        registerAppReceiver(
            analyseVinResponseReceiver,
            IntentFilter("ANALYSE_VIN_RESPONSE")
        )
        registerAppReceiver(
            readParametersReceiver, IntentFilter("EASY_DIAG_READ_PARAMETERS")
        )
        registerAppReceiver(
            healthCheckOpenReceiver,
            IntentFilter("HEALTH_CHECK_OPEN_RESPONSE")
        )
        registerAppReceiver(
            telematicsDataReceiver,
            IntentFilter("HEALTH_CHECK_TELEMATICS_DATA_RESPONSE")
        )
        registerAppReceiver(
            healthCheckCloseReceiver,
            IntentFilter("HEALTH_CHECK_CLOSE_RESPONSE")
        )
        registerAppReceiver(
            readDtcReceiver,
            IntentFilter("EASY_DIAG_OBD_READ_DTC")
        )
        registerAppReceiver(
            deviceDisconnectedReceiver,
            IntentFilter("EASY_DIAG_DEVICE_DISCONNECTED")
        )
        registerAppReceiver(executeFailedReceiver, IntentFilter("EASY_DIAG_EXECUTE_FAILED"))
        registerAppReceiver(deviceTimeOutReceiver, IntentFilter("EASY_DIAG_DEVICE_TIME_OUT"))

        // These locals shadow the token field. The field serialNumber holds the job extra, while
        // the two tokens come from stored preferences, and all are passed on separately.
        val token = consumerPreferences.getToken(true)
        val personalToken = consumerPreferences.getToken()

        // Example: a stored personal token with a serial number "" ends the job here, and the
        // connection service is never started.
        if (TextUtils.isEmpty(personalToken) || TextUtils.isEmpty(this.serialNumber) || requestId == -1) {
            jobFinished(jobParameters, false)
        } else {
            // Starts the read only when the stored token, the extra serial number and the vehicle
            // id are all present.
            GlobalScope.launch(Dispatchers.Main) {
                // Reuse the running connection service, otherwise start it first
                if (ActivityUtils.isServiceRunning(
                        this@ReadDataJobService,
                        EasyDiagConnectionService::class.java
                    )
                ) {
                    EasyDiagConnectionService.readVin(
                        this@ReadDataJobService,
                        this@ReadDataJobService.serialNumber,
                        token,
                        personalToken
                    )
                } else {
                    EasyDiagConnectionService.scanAndConnect(
                        this@ReadDataJobService,
                        this@ReadDataJobService.serialNumber,
                        token,
                        personalToken
                    )
                }
            }
        }
        // Returning true tells the system the work continues after this method returns. The job
        // stays active until jobFinished is called.
        return true
    }

    /**
     * Each receiver registered in onStartJob is unregistered here, through unregisterAppReceivers.
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * so its list must match the registrations one for one.
     */
    override fun onStopJob(parameters: JobParameters): Boolean {
        // The system calls this when it stops the job before jobFinished.
        Log.d(tag, "onStopJob")
        unregisterAppReceivers()
        // Returning false asks the system not to reschedule the stopped job.
        return false
    }

    /**
     * Sends a background-reading log entry with the given VIN (may be "") and message. It calls
     * jobFinished on the first error, or after each emitted result, so every failure path ends
     * through here.
     */
    fun callApiAction(token: String, VIN: String, data: String) {
        // A new scope on the main dispatcher that is not tied to the service's lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            val logBackgroundReadingOutcomeAPI =
                ApiRepository(ApiService.Factory.create()).logBackgroundReadingApi(
                    this@ReadDataJobService,
                    EasyDiagConnectionService.getToolInfo(),
                    LogBackgroundReadingRequest(
                        token,
                        VIN,
                        data
                    )
                )
            logBackgroundReadingOutcomeAPI
                .catch { throwable ->
                    Log.d(tag, "onError: " + throwable.message)
                    jobFinished(jobParameters, false)
                }
                .collect { result: Boolean ->
                    Log.d(
                        tag,
                        "onNext - result: $result"
                    )
                    jobFinished(jobParameters, false)
                }
        }
    }

    /**
     * The cast throws ClassCastException if the application object is not an MBCDApplication.
     */
    val mbcdApplication: MBCDApplication
        get() = application as MBCDApplication

    /**
     * The !! throws if the application's preferences are not available.
     */
    val consumerPreferences: ConsumerPreferences
        get() = mbcdApplication.settingsManager!!

    /**
     * Fires after scanAndConnect reaches the device. It stores the device data, then starts the
     * VIN read with the serial number from the job extras. Each !! throws if its extra is absent.
     */
    private val deviceConnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            token =
                intent?.getStringExtra("NC1701_SERIAL_NUMBER")!!
            nebulaDevice =
                intent.getParcelableExtra<NebulaDevice>("NEBULA_DEVICE")!!
            EasyDiagConnectionService.readVin(
                context,
                serialNumber,
                consumerPreferences.getToken(true),
                consumerPreferences.getToken()
            )
        }
    }

    private val readVinReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The !! throws if the broadcast lacks the VIN extra. An empty string skips the whole
            // step, and the job keeps waiting.
            val readVin = intent?.getStringExtra("EASY_DIAG_READ_VIN")!!
            if (!TextUtils.isEmpty(readVin) && readVin.isNotEmpty()
            ) {
                val vinReadResult =
                    Gson().fromJson<VINReadResult>(readVin, VINReadResult::class.java)
                // The !! throws if success is null. A false result reports "VIN Read
                // Unsuccessfully!" with an empty VIN, which ends the job.
                if (vinReadResult?.success!!) {
                    vin = vinReadResult.vin!!
                    EasyDiagConnectionService.analyseVin(
                        context,
                        AnalyseVINRequest(
                            consumerPreferences.getToken(),
                            vin,
                            token,
                            serialNumber
                        ),
                        apiCallId
                    )
                } else {
                    callApiAction(
                        consumerPreferences.getToken(),
                        "",
                        "VIN Read Unsuccessfully!"
                    )
                }
            }
        }

    }

    private val analyseVinResponseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The same guard is used by every backend-response receiver: both extras must be
            // present and the call id must equal apiCallId.
            if (intent != null && intent.hasExtra("ANALYSE_VIN_RESPONSE") && intent.hasExtra(
                    "API_CALL_ID"
                ) && intent.getIntExtra("API_CALL_ID", -1) == apiCallId
            ) {
                val responseWrapper =
                    intent.getSerializableExtra("ANALYSE_VIN_RESPONSE") as? ResponseWrapper<*>
                responseWrapper?.let {
                    if (it.ok()) {
                        Log.d(tag, it.toString())
                        (it.response as? AnalyseVINResponse)?.let {
                            val status = ResponseMessage.getAnalyseVINStatusForDiagnostics(
                                it.Status
                            )
                            // Only a Proceed status moves on to the parameter read. Any other
                            // status is reported with the VIN and the status text from
                            // ResponseMessage, which ends the job.
                            if (status == ResponseMessage.DiagnosticRequirementStatus.Proceed) {
                                EasyDiagConnectionService.readParameters(this@ReadDataJobService)
                            } else {
                                val status = it.Status
                                callApiAction(
                                    consumerPreferences.getToken(),
                                    vin,
                                    ResponseMessage.getAnalyseVINMessageForDiagnostics(
                                        status
                                    )
                                )
                            }
                        }
                    } else {
                        Log.d(tag, "onError: " + it.responseMessage)
                        jobFinished(jobParameters, false)
                    }
                }
            }
        }
    }

    private val readParametersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // readResult is null if the extra is absent, and the health check is still opened with
            // that null.
            val readResult = intent?.getParcelableExtra<ReadResult>("EASY_DIAG_READ_PARAMETERS")
            openHealthCheck(readResult)
        }

    }

    private val healthCheckOpenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.hasExtra("HEALTH_CHECK_OPEN_RESPONSE") && intent.hasExtra(
                    "API_CALL_ID"
                ) && intent.getIntExtra("API_CALL_ID", -1) == apiCallId
            ) {
                val responseWrapper =
                    intent.getSerializableExtra("HEALTH_CHECK_OPEN_RESPONSE") as? ResponseWrapper<*>
                responseWrapper?.let {
                    if (it.ok()) {
                        Log.d(tag, it.toString())
                        (it.response as? HealthCheckOpenResponse)?.let {
                            // Stored in the field first, because readDtc and closeHealthCheck run
                            // from later receivers and read it there.
                            healthCheckId = it.healthCheckId
                            sendTelematicsData(it.healthCheckId, readResult)
                        }
                    } else {
                        Log.d(tag, "onError: " + it.responseMessage)
                        jobFinished(jobParameters, false)
                    }
                }
            }
        }

    }

    private val telematicsDataReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.hasExtra("HEALTH_CHECK_TELEMATICS_DATA_RESPONSE") && intent.hasExtra(
                    "API_CALL_ID"
                ) && intent.getIntExtra("API_CALL_ID", -1) == apiCallId
            ) {
                val responseWrapper =
                    intent.getSerializableExtra("HEALTH_CHECK_TELEMATICS_DATA_RESPONSE") as? ResponseWrapper<*>
                responseWrapper?.let {
                    if (it.ok()) {
                        Log.d(tag, it.toString())
                        (it.response as? HealthCheckResponse)?.let {
                            EasyDiagConnectionService.readObdDtc(
                                this@ReadDataJobService,
                                consumerPreferences.getToken(true),
                                consumerPreferences.getToken(),
                                healthCheckId
                            )
                        }
                    } else {
                        Log.d(tag, "onError: " + it.responseMessage)
                        jobFinished(jobParameters, false)
                    }
                }
            }
        }

    }


    private val healthCheckCloseReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.hasExtra("HEALTH_CHECK_CLOSE_RESPONSE") && intent.hasExtra(
                    "API_CALL_ID"
                ) && intent.getIntExtra("API_CALL_ID", -1) == apiCallId
            ) {
                val responseWrapper =
                    intent.getSerializableExtra("HEALTH_CHECK_CLOSE_RESPONSE") as? ResponseWrapper<*>
                responseWrapper?.let {
                    if (it.ok()) {
                        Log.d(tag, it.toString())
                        (it.response as? HealthCheckResponse)?.let {
                            Log.d(tag, "onNext: ${it.IsSuccess}")
                            unregisterAppReceivers()
                            jobFinished(jobParameters, false)
                        }
                    } else {
                        Log.d(tag, "onError: " + it.responseMessage)
                        jobFinished(jobParameters, false)
                    }
                }
            }
        }
    }

    private val readDtcReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An empty or missing DTC string is not parsed.
            val dtcResultString =
                intent?.getStringExtra("EASY_DIAG_OBD_READ_DTC")
            dtcResultString?.let {
                if (!TextUtils.isEmpty(it) && it.isNotEmpty()
                ) {
                    val dTCsResult =
                        Gson().fromJson<OBD2ReadDTCsResult>(
                            it,
                            OBD2ReadDTCsResult::class.java
                        )
                }
            }
            // The health check is closed whether or not DTC data arrived or parsed.
            closeHealthCheck(healthCheckId)
        }
    }

    private val deviceDisconnectedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Kotlin's toString on a null String? gives "null". A disconnect broadcast without the
            // extra therefore reports the text "null".
            val message = intent?.getStringExtra(
                "EASY_DIAG_DEVICE_DISCONNECTED"
            ).toString()
            callApiAction(
                consumerPreferences.getToken(),
                "",
                message
            )
        }
    }

    /**
     * Handled like a disconnect: the message (or "null") is reported with an empty VIN, which ends
     * the job.
     */
    private val deviceTimeOutReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val message = intent?.getStringExtra("EASY_DIAG_DEVICE_TIME_OUT")
                .toString()
            callApiAction(
                consumerPreferences.getToken(),
                "",
                message
            )
        }
    }

    private val executeFailedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Unlike the disconnect and time-out receivers, this one uses !!, so a missing extra
            // throws instead of reporting "null". The current vin is sent along.
            val message =
                intent?.getStringExtra("EASY_DIAG_EXECUTE_FAILED")
            callApiAction(
                consumerPreferences.getToken(),
                vin,
                message!!
            )
        }
    }

}
