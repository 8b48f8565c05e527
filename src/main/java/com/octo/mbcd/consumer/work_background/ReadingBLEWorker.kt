/*
 * Runs one background vehicle reading as a chain of broadcast round trips with
 * EasyDiagConnectionService: connect, read ignition, read VIN, analyse VIN, read parameters, open
 * health check, send telematics, read OBD DTCs, close health check. doWork registers every
 * receiver, starts the chain, and returns at once without waiting for it. Each receiver handles
 * one action and triggers the next service call. Mutable fields carry state from step to step: the
 * serial numbers, the VIN, healthCheckId and readResult. A failure is passed to callApiAction,
 * which logs the outcome to the API and unregisters the receivers, while some dead ends unregister
 * directly and a successful close ends the chain.
 */
package com.octo.mbcd.consumer.work_background

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.text.TextUtils
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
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
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.google.gson.Gson
import app.datetime.ActivityUtils
import app.datetime.ConsumerPreferences
import app.datetime.IntentKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch

class ReadingBLEWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters) {

    /**
     * Context used to register receivers, to call the service and to build preferences, so it must
     * stay valid for the whole chain.
     */
    var mContext: Context = context

    private var workerParams: WorkerParameters = workerParameters

    private val TAG: String = ReadingBLEWorker::class.java.simpleName

    /**
     * Tag sent with each service API call; the four response receivers handle an intent only when
     * its API_CALL_ID extra equals this, and a missing extra reads as -1, which never matches 2.
     */
    private val API_CALL_ID: Int = 2

    /**
     * Taken from input data in doWork and passed to readVin, scanAndConnect and analyseVin.
     */
    private var mSerialNumber: String = ""
    /**
     * Initially taken from input data, then overwritten by the serial carried in the connected
     * broadcast before analyseVin uses it.
     */
    private var nc1701SerialNumber: String = ""
    /**
     * Empty until a VIN read succeeds; every later error log sends it, while earlier failures send
     * an empty VIN.
     */
    private var mVin: String = ""
    /**
     * -1 means the input had no vehicle id, and doWork then starts nothing; otherwise it goes into
     * the health check open request.
     */
    private var consumerVehicleId: Int = -1

    /**
     * Stays -1 until the health check open response arrives; later used for the DTC read and for
     * the close request.
     */
    private var healthCheckId: Int = -1

    /**
     * Parsed from the JSON list in doWork and handed to scanAndConnect when the service is not yet
     * running.
     */
    private var serialNumberList: ArrayList<SerialNumberModel>? = null

    /**
     * Stored by sendHealthCheckOpen so healthCheckOpenReceiver can forward the same parameters in
     * the telematics request.
     */
    private var readResult: ReadResult? = null
    private var nebulaDevice: NebulaDevice? = null

    /**
     * Lazy, so it is built on first use from mContext.
     */
    val consumerPreferences: ConsumerPreferences by lazy { ConsumerPreferences(mContext) }

    /**
     * Only logs before deferring to the base class.
     */
    override fun onStopped() {
        Log.d(TAG, "onStopped")
        super.onStopped()
    }

    // triggered when the device has connected; starts the ignition read
    private val deviceConnectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Marks BLE as connected in preferences and keeps the serial and device from the extras
        // before asking for the ignition state.
        override fun onReceive(context: Context?, intent: Intent?) {
            ConsumerPreferences(context!!).setBleConnected(true)

            nc1701SerialNumber = intent!!.getStringExtra("NC1701_SERIAL_NUMBER")!!

            nebulaDevice = intent.getParcelableExtra<NebulaDevice>("NEBULA_DEVICE")!!

            EasyDiagConnectionService.readIgnition(context)

        }
    }

    // triggered after read ignition; reads the VIN when the ignition read returns true
    private val ignitionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra reads as false, so the chain ends by unregistering, with nothing
            // logged to the API.
            val ignitionRead = intent?.getBooleanExtra("EASY_DIAG_READ_IGNITION", false)

            if (ignitionRead!!) {
                // Sends the public token (getToken(true)) and the personal token, the same pair
                // doWork uses.
                EasyDiagConnectionService.readVin(
                    context,
                    mSerialNumber,
                    consumerPreferences.getToken(true),
                    consumerPreferences.getToken()
                )
            } else unregisterReceivers()
        }
    }

    // triggered after read vin
    private val vinReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // An empty VIN payload ends the chain silently; a parsed result with success false is
            // logged as a failed read with an empty VIN.
            val vinJson = intent?.getStringExtra("EASY_DIAG_READ_VIN")!!

            if (!TextUtils.isEmpty(vinJson) && vinJson.isNotEmpty()) {
                val vinReadResult: VINReadResult? = Gson().fromJson(vinJson, VINReadResult::class.java)

                if (vinReadResult?.success!!) {

                    // Stored before analyseVin so later error logs and the analyse request carry
                    // it.
                    mVin = vinReadResult.vin!!

                    EasyDiagConnectionService.analyseVin(
                        context,
                        AnalyseVINRequest(
                            consumerPreferences.getToken(),
                            mVin,
                            nc1701SerialNumber,
                            mSerialNumber
                        ),
                        API_CALL_ID
                    )
                } else
                    callApiAction(consumerPreferences.getToken(), "", "VIN Read Unsuccessfully!")
            } else unregisterReceivers()
        }
    }

    // triggered after analyse vin
    private val analyseVinReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent != null) {
                // Other callers' analyse responses share this action, so both the extra and the
                // matching call id are required before anything happens.
                if (intent.hasExtra("ANALYSE_VIN_RESPONSE") &&
                    intent.hasExtra("API_CALL_ID") &&
                    intent.getIntExtra("API_CALL_ID", -1) == API_CALL_ID
                ) {

                    val response: ResponseWrapper<*>? = intent.getSerializableExtra("ANALYSE_VIN_RESPONSE") as? ResponseWrapper<*>

                    response?.let {
                        // A non-ok wrapper is logged with its message; an ok wrapper whose payload
                        // is not an AnalyseVINResponse, or a missing wrapper, unregisters without
                        // logging.
                        if (response.ok()) {
                            Log.d(TAG, response.toString())

                            val analyseVINResponse: AnalyseVINResponse? = response.response as? AnalyseVINResponse

                            analyseVINResponse?.let {
                                // Only a status that maps to Proceed continues to the parameter
                                // read; any other status is logged with the mapped diagnostic
                                // message.
                                if (ResponseMessage.getAnalyseVINStatusForDiagnostics(analyseVINResponse.Status) == ResponseMessage.DiagnosticRequirementStatus.Proceed) {

                                    EasyDiagConnectionService.readParameters(context)

                                } else callApiAction(
                                    consumerPreferences.getToken(),
                                    mVin,
                                    ResponseMessage.getAnalyseVINMessageForDiagnostics(analyseVINResponse.Status)
                                )
                            } ?: unregisterReceivers()
                        } else {
                            Log.d(TAG, "onError: " + response.responseMessage)

                            callApiAction(consumerPreferences.getToken(), mVin, response.responseMessage)
                        }
                    } ?: unregisterReceivers()
                }
            }
        }
    }

    // triggered after read parameters
    private val parametersReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            // May be null when the extra is absent; it is passed on anyway, and the health check
            // is still opened.
            val readResult: ReadResult? = intent?.getParcelableExtra("EASY_DIAG_READ_PARAMETERS")

            sendHealthCheckOpen(readResult)
        }
    }

    /**
     * On a matching ok response it records the health check id and sends the stored parameters; a
     * payload of another type leaves the chain waiting.
     */
    private val healthCheckOpenReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent != null) {
                if (intent.hasExtra("HEALTH_CHECK_OPEN_RESPONSE") &&
                    intent.hasExtra("API_CALL_ID") &&
                    intent.getIntExtra("API_CALL_ID", -1) == API_CALL_ID
                ) {

                    val response: ResponseWrapper<*>? = intent.getSerializableExtra("HEALTH_CHECK_OPEN_RESPONSE") as? ResponseWrapper<*>

                    response?.let {
                        if (response.ok()) {
                            Log.d(TAG, response.toString())

                            val healthCheckOpenResponse: HealthCheckOpenResponse? = response.response as? HealthCheckOpenResponse

                            healthCheckOpenResponse?.let {
                                // Saved in the field because the telematics, DTC read and close
                                // steps all need it later.
                                healthCheckId = it.healthCheckId

                                sendTelematicsData(healthCheckOpenResponse.healthCheckId, readResult)
                            }
                        } else {
                            Log.d(TAG, "onError: " + response.responseMessage)

                            callApiAction(consumerPreferences.getToken(), mVin, response.responseMessage)
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves on to the OBD DTC read only when the payload is a HealthCheckResponse; any other
     * payload type does nothing.
     */
    private val telematicsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent != null) {
                if (intent.hasExtra("HEALTH_CHECK_TELEMATICS_DATA_RESPONSE") &&
                    intent.hasExtra("API_CALL_ID") &&
                    intent.getIntExtra("API_CALL_ID", -1) == API_CALL_ID
                ) {

                    val response: ResponseWrapper<*>? = intent.getSerializableExtra("HEALTH_CHECK_TELEMATICS_DATA_RESPONSE") as? ResponseWrapper<*>

                    response?.let {
                        if (response.ok()) {
                            Log.d(TAG, response.toString())

                            val healthCheckResponse = response.response

                            when (healthCheckResponse) {
                                is HealthCheckResponse -> {
                                    EasyDiagConnectionService.readObdDtc(
                                        context,
                                        consumerPreferences.getToken(true),
                                        consumerPreferences.getToken(),
                                        healthCheckId
                                    )
                                }
                            }
                        } else {
                            Log.d(TAG, "onError: " + response.responseMessage)

                            callApiAction(consumerPreferences.getToken(), mVin, response.responseMessage)
                        }
                    }
                }
            }
        }
    }

    /**
     * The normal end of the chain: a successful close logs IsSuccess and unregisters, with no call
     * to the reading log API.
     */
    private val healthCheckCloseReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent != null) {
                if (intent.hasExtra("HEALTH_CHECK_CLOSE_RESPONSE") &&
                    intent.hasExtra("API_CALL_ID") &&
                    intent.getIntExtra("API_CALL_ID", -1) == API_CALL_ID
                ) {

                    val response: ResponseWrapper<*>? = intent.getSerializableExtra("HEALTH_CHECK_CLOSE_RESPONSE") as? ResponseWrapper<*>

                    response?.let {
                        if (response.ok()) {
                            Log.d(TAG, response.toString())

                            val healthCheckResponse: HealthCheckResponse? = response.response as? HealthCheckResponse

                            healthCheckResponse?.let {
                                Log.d(TAG, "onNext: " + healthCheckResponse.IsSuccess)
                                // Unregistering here without callApiAction means a successful
                                // reading is not sent to logBackgroundReadingApi.
                                unregisterReceivers()
                            }
                        } else {
                            Log.d(TAG, "onError: " + response.responseMessage)

                            callApiAction(consumerPreferences.getToken(), mVin, response.responseMessage)
                        }
                    }
                }
            }
        }
    }

    /**
     * Whatever the DTC payload holds, even nothing, the health check is closed with the stored id.
     */
    private val obdDtcReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            val obdReadResultJson: String? = intent?.getStringExtra("EASY_DIAG_OBD_READ_DTC")

            var obdReadResult: OBD2ReadDTCsResult? = null

            if (!TextUtils.isEmpty(obdReadResultJson) && !obdReadResultJson.isNullOrEmpty()) {
                obdReadResult = Gson().fromJson(obdReadResultJson, OBD2ReadDTCsResult::class.java)
            }

            sendHealthCheckClose(healthCheckId)
        }

    }

    // triggered when the bluetooth device has been disconnected
    private val deviceDisconnectedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Clears the connected flag so other readers of the preference see the device as gone.
            ConsumerPreferences(context!!).setBleConnected(false)

            // Kotlin's toString on a null String? gives "null", so a missing extra is logged as
            // the text "null".
            val result: String = intent?.getStringExtra("EASY_DIAG_DEVICE_DISCONNECTED").toString()

            callApiAction(consumerPreferences.getToken(), "", result)
        }
    }

    // triggered when the device times out
    private val deviceTimeOutReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // As with disconnect, a missing message becomes the text "null"; the VIN is sent
            // empty.
            val result: String = intent?.getStringExtra("EASY_DIAG_DEVICE_TIME_OUT").toString()

            callApiAction(consumerPreferences.getToken(), "", result)
        }
    }

    private val executeFailedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            val result = intent?.getStringExtra("EASY_DIAG_EXECUTE_FAILED")

            // Logged with the current VIN, which is empty if the failure came before a VIN read
            // succeeded.
            callApiAction(consumerPreferences.getToken(), mVin, result!!)
        }
    }

    @SuppressLint("CheckResult")
    private fun sendHealthCheckClose(healthCheckId: Int) {
        EasyDiagConnectionService.closeHealthCheck(
            mContext, HealthCheckCloseRequest(consumerPreferences.getToken(), healthCheckId), API_CALL_ID
        )
    }

    @SuppressLint("CheckResult")
    private fun sendHealthCheckOpen(readResult: ReadResult?) {
        this.readResult = readResult
        EasyDiagConnectionService.openHealthCheck(
            mContext, HealthCheckOpenRequest(consumerPreferences.getToken(), consumerVehicleId), API_CALL_ID
        )
    }

    @SuppressLint("CheckResult")
    private fun sendTelematicsData(healthCheckId: Int, readResult: ReadResult?) {
        EasyDiagConnectionService.sendHealthCheckTelematicsData(
            mContext, HealthCheckTelematicsDataRequest(
                consumerPreferences.getToken(), healthCheckId, readResult
            ), API_CALL_ID
        )
    }

    private fun registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        // From API 33 a runtime receiver must say whether other apps may reach it; these actions
        // come from the app's own connection service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Below API 33, only senders holding IntentKeys.RECEIVER_PERMISSION reach the
            // receiver, and the null handler runs onReceive on the main thread.
            mContext.registerReceiver(receiver, filter, IntentKeys.RECEIVER_PERMISSION, null)
        }
    }

    /**
     * Must run before any service call, because every result of the chain comes back as one of
     * these broadcasts; each receiver listens for exactly one action.
     */
    private fun registerReceivers() {
        registerAppReceiver(deviceConnectedReceiver, IntentFilter("EASY_DIAG_DEVICE_CONNECTED"))
        registerAppReceiver(ignitionReceiver, IntentFilter("EASY_DIAG_READ_IGNITION"))
        registerAppReceiver(vinReceiver, IntentFilter("EASY_DIAG_READ_VIN"))
        registerAppReceiver(analyseVinReceiver, IntentFilter("ANALYSE_VIN_RESPONSE"))
        registerAppReceiver(parametersReceiver, IntentFilter("EASY_DIAG_READ_PARAMETERS"))
        registerAppReceiver(healthCheckOpenReceiver, IntentFilter("HEALTH_CHECK_OPEN_RESPONSE"))
        registerAppReceiver(telematicsReceiver, IntentFilter("HEALTH_CHECK_TELEMATICS_DATA_RESPONSE"))
        registerAppReceiver(healthCheckCloseReceiver, IntentFilter("HEALTH_CHECK_CLOSE_RESPONSE"))
        registerAppReceiver(obdDtcReceiver, IntentFilter("EASY_DIAG_OBD_READ_DTC"))
        registerAppReceiver(deviceDisconnectedReceiver, IntentFilter("EASY_DIAG_DEVICE_DISCONNECTED"))
        registerAppReceiver(executeFailedReceiver, IntentFilter("EASY_DIAG_EXECUTE_FAILED"))
        registerAppReceiver(deviceTimeOutReceiver, IntentFilter("EASY_DIAG_DEVICE_TIME_OUT"))
    }

    /**
     * Removes all twelve receivers registered by registerReceivers; each end of the chain calls it
     * once.
     */
    private fun unregisterReceivers() {
        mContext.unregisterReceiver(deviceConnectedReceiver)
        mContext.unregisterReceiver(ignitionReceiver)
        mContext.unregisterReceiver(vinReceiver)
        mContext.unregisterReceiver(analyseVinReceiver)
        mContext.unregisterReceiver(parametersReceiver)
        mContext.unregisterReceiver(healthCheckOpenReceiver)
        mContext.unregisterReceiver(telematicsReceiver)
        mContext.unregisterReceiver(healthCheckCloseReceiver)
        mContext.unregisterReceiver(obdDtcReceiver)
        mContext.unregisterReceiver(deviceDisconnectedReceiver)
        mContext.unregisterReceiver(deviceTimeOutReceiver)
        mContext.unregisterReceiver(executeFailedReceiver)
    }

    /**
     * Logs the reading outcome through logBackgroundReadingApi, then unregisters the receivers.
     */
    @SuppressLint("CheckResult")
    fun callApiAction(token: String, VIN: String, data: String) {
        // The log request runs on its own IO coroutine; catch logs the error so a failed request
        // does not throw out of collect.
        CoroutineScope(Dispatchers.IO).launch {
            ApiRepository(ApiService.create())
                .logBackgroundReadingApi(
                    mContext,
                    EasyDiagConnectionService.getToolInfo(),
                    LogBackgroundReadingRequest(token, VIN, data)
                )
                .catch { Log.d(TAG, "onError: " + it.message) }
                .collect { Log.d(TAG, "onNext - result: $it") }
        }

        // Runs right away, without waiting for the log request, so no further broadcast is handled
        // after a failure.
        unregisterReceivers()
    }


    override fun doWork(): Result {

        // getString returns null for a missing key, and toString turns that into the text "null",
        // which is not empty and so passes the guard below.
        mSerialNumber = inputData.getString(IntentKeys.accessor.serialNumberKey).toString()

        consumerVehicleId = inputData.getInt(IntentKeys.accessor.consumerVehicleIdKey, -1)

        nc1701SerialNumber = inputData.getString(IntentKeys.accessor.nc1701SerialNumberKey).toString()

        val serialList = inputData.getString(IntentKeys.accessor.listSerialNumberKey).toString()

        // SerialNumberListType supplies the generic list type, which Gson cannot learn from a
        // plain class.
        serialNumberList = Gson().fromJson(serialList, SerialNumberListType().type)

        val publicToken = consumerPreferences.getToken(true)

        val personalToken = consumerPreferences.getToken()

        Log.d(
            TAG,
            "doWork(): " + mSerialNumber + " \t-\t " + consumerVehicleId + " \t-\t  " + serialList
        )

        Log.d(TAG, "doWork(): $serialNumberList")

        // Needs a personal token, a serial number and a vehicle id; if any is missing nothing is
        // registered and the worker still reports success.
        if (!TextUtils.isEmpty(personalToken) && !TextUtils.isEmpty(mSerialNumber) && consumerVehicleId != -1) {
            registerReceivers()

            // Launched on IO so doWork returns immediately; the outcome arrives later through the
            // receivers.
            GlobalScope.launch(Dispatchers.IO) {
                // With the service already running, the chain starts at the VIN read and skips
                // connect and the ignition check.
                if (ActivityUtils.isServiceRunning(mContext, EasyDiagConnectionService::class.java)) {

                    EasyDiagConnectionService.readVin(mContext, mSerialNumber, publicToken, personalToken)

                } else {

                    EasyDiagConnectionService.scanAndConnect(
                        mContext, mSerialNumber, publicToken, personalToken, serialNumberList!!
                    )

                }
            }
        }

        // Success is returned before the reading finishes and whatever its outcome, so WorkManager
        // never retries it.
        return Result.success()
    }
}
