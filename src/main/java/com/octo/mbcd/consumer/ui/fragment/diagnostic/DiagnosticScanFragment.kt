/*
 * Drives a vehicle scan as a chain of broadcasts. Each broadcast handled by scanReceiver triggers
 * the next EasyDiagConnectionService call, so the steps run strictly in order. State gathered on
 * the way (serial numbers, VIN, healthCheckId, readResult) is kept in fields that later steps
 * read. Each step also calls updateScanner, which launches a counting coroutine from the current
 * progress to that step's mark. The scan ends at most once, guarded by finished: onScannerFinish
 * opens the results, and showScanError opens the error screen. Both remove this screen from the
 * back stack first.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.datetime.IntentKeys
import com.galradex.nebualasdk.Data.APIResults.AnalyseVINResponse
import com.galradex.nebualasdk.Data.APIResults.HealthCheckOpenResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.galradex.nebualasdk.Data.SDKResults.ReadResult
import com.galradex.nebualasdk.Data.SDKResults.VINReadResult
import com.google.gson.Gson
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckCloseRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckOpenRequest
import com.octo.mbcd.consumer.api.requestobject.HealthCheckTelematicsDataRequest
import com.octo.mbcd.consumer.api.requestobject.VehicleDetailRequest
import com.octo.mbcd.consumer.api.status_response.ResponseMessage
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.model.HealthItem
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import kotlinx.coroutines.launch
import viewmodel.VehicleDetailViewModel

/**
 * Runs a diagnostic scan of the vehicle passed in by DiagnosticFragment through
 * EasyDiagConnectionService: connect, ignition, VIN, AnalyseVIN, parameters, health check open,
 * telematics data, current/historic/pending DTCs, health check close. The vehicle's condition is
 * then loaded and shown on DiagnosticFaultsFoundFragment; any failure opens
 * DiagnosticErrorFragment. The shown percentage is counted up by UpdateScannerProgress between
 * the steps.
 */
class DiagnosticScanFragment : BaseFragment() {
    /**
     * Tag for the debug log in onScannerFinish.
     */
    private val logTag = DiagnosticScanFragment::class.java.simpleName

    /**
     * Matched against API_CALL_ID so that only the answers to this screen's own requests are
     * handled.
     */
    private val requestId = 3

    /**
     * Read from the arguments in onViewCreated; -1 and empty strings are what stays when an
     * argument is missing.
     */
    private var consumerVehicleId = -1
    private var vehicleName = ""
    private var serialNumber = ""
    private var nc1701SerialNumber = ""
    private var vin = ""
    /**
     * Set by the health-check-open response. The telematics, DTC and close requests all send it,
     * so they must come after that response.
     */
    private var healthCheckId = -1
    /**
     * Parameters read from the vehicle, sent later with the telematics data.
     */
    private var readResult: ReadResult? = null
    /**
     * Stays null until the vehicle condition arrives, and onScannerFinish does nothing while it is
     * null.
     */
    private var healthItems: ArrayList<HealthItem>? = null
    /**
     * Elapsed-realtime mark taken when the scan starts, used for the duration passed at the end.
     */
    private var startTime = 0L
    /**
     * Set once the results or the error screen are opened. From then on the receiver,
     * onScannerFinish and showScanError all return at once.
     */
    private var finished = false

    /**
     * Each updateScanner call passes this as its start, so a step counts on from the current
     * value.
     */
    private var progress = 0

    fun getProgress(): Int = progress

    fun setProgress(progress: Int) {
        this.progress = progress
    }

    /**
     * Each action the service broadcasts starts the next step. Broadcasts after the scan has
     * finished are ignored.
     */
    private val scanReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action ?: return
            if (finished) return
            when (action) {
                "EASY_DIAG_DEVICE_CONNECTED" -> {
                    // Kept for the AnalyseVIN request; a missing extra becomes an empty string.
                    nc1701SerialNumber = intent.getStringExtra("NC1701_SERIAL_NUMBER") ?: ""
                    onDeviceReady()
                }
                "EASY_DIAG_READ_IGNITION" -> if (intent.getBooleanExtra(action, false)) {
                    updateScanner(progress, 20, 20, ScannerFinishRelay(this@DiagnosticScanFragment))
                    EasyDiagConnectionService.readVin(
                        requireContext(), serialNumber, sessionStore.getToken(true), sessionStore.getToken()
                    )
                }
                "EASY_DIAG_READ_VIN" -> onVinRead(intent.getStringExtra(action))
                "ANALYSE_VIN_RESPONSE" -> if (isOwnResponse(intent)) {
                    // A missing or wrongly typed extra becomes null, which onAnalyseVinResponse
                    // ignores.
                    onAnalyseVinResponse(intent.getSerializableExtra(action) as? ResponseWrapper<*>)
                }
                "EASY_DIAG_READ_PARAMETERS" -> {
                    // Stored for the telematics request and then the health check is opened with
                    // the vehicle id.
                    readResult = intent.getParcelableExtra(action)
                    updateScanner(progress, 60, 20, ScannerFinishRelay(this@DiagnosticScanFragment))
                    EasyDiagConnectionService.openHealthCheck(
                        requireContext(), HealthCheckOpenRequest(sessionStore.getToken(), consumerVehicleId), requestId
                    )
                }
                "HEALTH_CHECK_OPEN_RESPONSE" -> if (isOwnResponse(intent)) {
                    // A missing response extra is ignored silently. A failed call or a body that
                    // isn't a HealthCheckOpenResponse ends the scan with the server's message.
                    val response = intent.getSerializableExtra(action) as? ResponseWrapper<*> ?: return
                    val open = response.response as? HealthCheckOpenResponse
                    if (!response.ok() || open == null) return showScanError(response.responseMessage)
                    healthCheckId = open.healthCheckId
                    EasyDiagConnectionService.sendHealthCheckTelematicsData(
                        requireContext(),
                        HealthCheckTelematicsDataRequest(sessionStore.getToken(), healthCheckId, readResult),
                        requestId
                    )
                }
                "HEALTH_CHECK_TELEMATICS_DATA_RESPONSE" -> if (isOwnResponse(intent)) {
                    // A non-ok telematics answer ends the scan; otherwise the current DTC read
                    // follows.
                    val response = intent.getSerializableExtra(action) as? ResponseWrapper<*> ?: return
                    if (!response.ok()) return showScanError(response.responseMessage)
                    updateScanner(progress, 70, 20, ScannerFinishRelay(this@DiagnosticScanFragment))
                    EasyDiagConnectionService.readObdDtc(
                        requireContext(), sessionStore.getToken(true), sessionStore.getToken(), healthCheckId
                    )
                }
                "EASY_DIAG_OBD_READ_DTC" -> {
                    // Current, historic and pending DTCs are read in turn, each step started by
                    // the previous one's broadcast. Marks 80, 85 and 90 follow them.
                    updateScanner(progress, 80, 20, ScannerFinishRelay(this@DiagnosticScanFragment))
                    EasyDiagConnectionService.readObdHistoricDtc(
                        requireContext(), sessionStore.getToken(true), sessionStore.getToken(), healthCheckId
                    )
                }
                "EASY_DIAG_OBD_READ_HISTORIC_DTC" -> {
                    updateScanner(progress, 85, 20, ScannerFinishRelay(this@DiagnosticScanFragment))
                    EasyDiagConnectionService.readObdPendingDtc(
                        requireContext(), sessionStore.getToken(true), sessionStore.getToken(), healthCheckId
                    )
                }
                "EASY_DIAG_OBD_READ_PENDING_DTC" -> {
                    updateScanner(progress, 90, 20, ScannerFinishRelay(this@DiagnosticScanFragment))
                    // Closing the health check comes after all the DTC reads.
                    EasyDiagConnectionService.closeHealthCheck(
                        requireContext(), HealthCheckCloseRequest(sessionStore.getToken(), healthCheckId), requestId
                    )
                }
                "HEALTH_CHECK_CLOSE_RESPONSE" -> if (isOwnResponse(intent)) {
                    // Only an ok close loads the vehicle condition that holds this scan's results.
                    val response = intent.getSerializableExtra(action) as? ResponseWrapper<*> ?: return
                    if (!response.ok()) return showScanError(response.responseMessage)
                    loadVehicleCondition()
                }
                "EASY_DIAG_EXECUTE_FAILED" -> showScanError(
                    intent.getStringExtra(action) ?: "", intent.getIntExtra("ERROR_CODE", 0)
                )
                "EASY_DIAG_DEVICE_TIME_OUT", "EASY_DIAG_DEVICE_DISCONNECTED" -> showScanError(
                    if (action == "EASY_DIAG_DEVICE_TIME_OUT") "ScanningStatus.IdleTimedOut"
                    else "BluetoothStatus.DeviceDisconnected"
                )
            }
        }
    }

    /**
     * A missing API_CALL_ID reads as -1, which never equals requestId 3, so such broadcasts are
     * skipped.
     */
    private fun isOwnResponse(intent: Intent): Boolean =
        intent.getIntExtra("API_CALL_ID", -1) == requestId

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_diagnostic_scanner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without arguments the defaults above stay in place.
        arguments?.let {
            consumerVehicleId = it.getInt(IntentKeys.consumerVehicleIdKey, -1)
            vehicleName = it.getString(IntentKeys.vehicleNameKey) ?: ""
            serialNumber = it.getString(IntentKeys.serialNumberKey) ?: ""
        }
        findViewCached<TextView>(R.id.tvScanVehicleName)?.text = vehicleName
        // Shows the current progress before the first counting step starts, for example "0%".
        findViewCached<TextView>(R.id.scanProgressPercent)?.text = "$progress%"

        val filter = IntentFilter()
        listOf(
            "EASY_DIAG_DEVICE_CONNECTED", "EASY_DIAG_READ_IGNITION", "EASY_DIAG_READ_VIN",
            "ANALYSE_VIN_RESPONSE", "EASY_DIAG_READ_PARAMETERS", "HEALTH_CHECK_OPEN_RESPONSE",
            "HEALTH_CHECK_TELEMATICS_DATA_RESPONSE", "EASY_DIAG_OBD_READ_DTC",
            "EASY_DIAG_OBD_READ_HISTORIC_DTC", "EASY_DIAG_OBD_READ_PENDING_DTC",
            "HEALTH_CHECK_CLOSE_RESPONSE", "EASY_DIAG_EXECUTE_FAILED", "EASY_DIAG_DEVICE_TIME_OUT",
            "EASY_DIAG_DEVICE_DISCONNECTED"
        ).forEach { filter.addAction(it) }
        // Heard from the app's own service only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and higher the receiver is registered as not exported. Older versions
            // require the sender to hold IntentKeys.RECEIVER_PERMISSION.
            requireActivity().registerReceiver(scanReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else requireActivity().registerReceiver(scanReceiver, filter, IntentKeys.RECEIVER_PERMISSION, null)

        // Taken before the first step, so the reported duration covers the connection too.
        startTime = SystemClock.elapsedRealtime()
        updateScanner(progress, 10, 20, ScannerFinishRelay(this))
        // A linked device goes on with the ignition read; otherwise the service scans for the
        // vehicle's device and reports the connection.
        if (EasyDiagConnectionService.isDeviceConnected()) {
            // With a device already linked, its serial number comes from the session store instead
            // of the connected broadcast.
            nc1701SerialNumber = sessionStore.getNc1701SerialNumber()
            onDeviceReady()
        } else {
            EasyDiagConnectionService.scanAndConnect(
                requireContext(), serialNumber, sessionStore.getToken(true), sessionStore.getToken()
            )
        }
    }

    /**
     * Reached either directly or from the connected broadcast. It starts the ignition read that
     * the receiver continues.
     */
    private fun onDeviceReady() {
        updateScanner(progress, 15, 20, ScannerFinishRelay(this))
        EasyDiagConnectionService.readIgnition(requireContext())
    }

    private fun onVinRead(vinJson: String?) {
        // An empty or null payload is dropped without an error, so the scan waits at this step.
        if (TextUtils.isEmpty(vinJson)) return
        val vinReadResult = Gson().fromJson(vinJson, VINReadResult::class.java)
        // A failed or VIN-less read ends the scan with the SDK's message, or a generic key when
        // there is none.
        if (vinReadResult?.success != true || vinReadResult.vin.isNullOrEmpty()) {
            return showScanError(vinReadResult?.errorMessage ?: "ReadVINRequest.GenericError")
        }
        vin = vinReadResult.vin!!
        updateScanner(progress, 30, 20, ScannerFinishRelay(this))
        // The request carries both serial numbers, so onDeviceReady must have set
        // nc1701SerialNumber first.
        EasyDiagConnectionService.analyseVin(
            requireContext(),
            AnalyseVINRequest(sessionStore.getToken(), vin, nc1701SerialNumber, serialNumber),
            requestId
        )
    }

    private fun onAnalyseVinResponse(response: ResponseWrapper<*>?) {
        // A null wrapper is ignored. A failed call or a missing body shows the wrapper's message.
        if (response == null) return
        val analyseVINResponse = response.response as? AnalyseVINResponse
        if (!response.ok() || analyseVINResponse == null) return showScanError(response.responseMessage)
        // Any status that ResponseMessage doesn't map to Proceed ends the scan with the matching
        // diagnostic message.
        if (ResponseMessage.getAnalyseVINStatusForDiagnostics(analyseVINResponse.Status) !=
            ResponseMessage.DiagnosticRequirementStatus.Proceed
        ) {
            return showScanError(ResponseMessage.getAnalyseVINMessageForDiagnostics(analyseVINResponse.Status))
        }
        updateScanner(progress, 51, 20, ScannerFinishRelay(this))
        EasyDiagConnectionService.readParameters(requireContext())
    }

    /**
     * The health check closed: the vehicle's condition now holds this scan's items.
     */
    private fun loadVehicleCondition() {
        // Items may be null; they become an empty list, so healthItems is set either way and
        // onScannerFinish can proceed.
        VehicleDetailViewModel(ApiRepository(ApiService.Factory.create()), router, this)
            .getVehicleCondition(VehicleDetailRequest(sessionStore.getConsumerId(), consumerVehicleId))
            .observe(viewLifecycleOwner) { items ->
                healthItems = ArrayList(items ?: emptyList())
                // Whole seconds since startTime, rounded down; for example 83,400 ms gives 83.
                val elapsed = ((SystemClock.elapsedRealtime() - startTime) / 1000).toInt()
                // The last step counts to 101 against max 100 and uses ScannerFinishCallback. It
                // passes the VIN and the duration on to onScannerFinish.
                updateScanner(progress, 101, 10, ScannerFinishCallback(this), 100, vin, elapsed)
            }
    }

    /**
     * Starts counting the shown percentage from startProgress up to endProgress, then hands the
     * end values to callback.
     */
    fun updateScanner(
        startProgress: Int,
        endProgress: Int,
        delayBound: Int,
        callback: (Int, Int, String, Int) -> Any?,
        max: Int = 100,
        label: String = "",
        timeElapseInSeconds: Int = 0,
    ) {
        // The lambda adapts the callback to the shape UpdateScannerProgress takes.
        val step = UpdateScannerProgress(startProgress, endProgress, this, delayBound,
            { p, m, s, t -> callback(p, m, s, t) }, max, label, timeElapseInSeconds)
        // Launched in the view's lifecycle scope, so counting stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch { step() }
    }

    /**
     * End of one counting step: once the count has reached max and the results are in, the scan
     * is over and its results are shown.
     */
    fun onScannerFinish(currentProgress: Int, max: Int, s: String, timeElapseInSeconds: Int) {
        // Logged for every finished counting step, including those that return below.
        Log.d(logTag, "onScannerFinish: $currentProgress/$max $s ${timeElapseInSeconds}s")
        // Earlier steps can end here before the results exist. Without healthItems nothing
        // happens.
        val items = healthItems ?: return
        // currentProgress must have reached max; for example 90 against 100 returns without
        // showing anything.
        if (currentProgress < max || finished) return
        finished = true
        // The flag tells the results screen whether any item is of type "Fault Code".
        val faultsFound = items.any { it.type == "Fault Code" }
        val fragment = DiagnosticFaultsFoundFragment()
        fragment.arguments = Bundle().apply {
            putParcelableArrayList(IntentKeys.diagnosticDtcsKey, items)
            putBoolean(IntentKeys.fromDiagnosticKey, faultsFound)
        }
        // The scan screen leaves the back stack first, so Back from the result returns to the
        // screens under it; they are back in place before the result replaces them.
        (activity as? MainActivity)?.apply {
            supportFragmentManager.popBackStackImmediate()
            showFragment(containerId, fragment, true)
        }
    }

    /**
     * Ends the scan on any failure, at most once. Later errors and broadcasts are ignored.
     */
    private fun showScanError(message: String, errorCode: Int = 0) {
        if (finished) return
        finished = true
        val fragment = DiagnosticErrorFragment()
        fragment.arguments = Bundle().apply {
            // Error type 1, the message, the code (0 unless the service sent one) and the vehicle
            // name are passed to the error screen.
            putInt(IntentKeys.diagnosticErrorTypeKey, 1)
            putString(IntentKeys.diagnosticErrorMessageKey, message)
            putInt(IntentKeys.diagnosticErrorCodeKey, errorCode)
            putString(IntentKeys.vehicleNameKey, vehicleName)
        }
        (activity as? MainActivity)?.apply {
            // Pops this screen first, as onScannerFinish does, so Back from the error screen skips
            // the scan.
            supportFragmentManager.popBackStackImmediate()
            showFragment(containerId, fragment, true)
        }
    }

    override fun onDestroyView() {
        try {
            // unregisterReceiver throws if the receiver isn't registered; the catch keeps teardown
            // going and clears the cache after it.
            activity?.unregisterReceiver(scanReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        clearViewCache()
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean = false

    /**
     * Maps a view id to the view found for it; it belongs to the current view and is cleared in
     * onDestroyView.
     */
    private val viewCache: MutableMap<Int, View> = mutableMapOf()

    /**
     * Lookups are cached per id; a miss before the view exists returns null and is not cached.
     */
    fun <T : View?> findViewCached(id: Int): T? {
        @Suppress("UNCHECKED_CAST")
        viewCache[id]?.let { return it as T }
        // A found view is cached and returned without a second lookup afterwards.
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        @Suppress("UNCHECKED_CAST")
        return found as T
    }

    override fun clearViewCache() {
        // Called from onDestroyView, so a new view never gets views from the old one.
        viewCache.clear()
    }

    companion object {
        /**
         * Static entry of the bound onScannerFinish references.
         */
        fun handleScanCompleteStatic(fragment: DiagnosticScanFragment, currentProgress: Int, max: Int, s: String, timeElapseInSeconds: Int) {
            // Forwards to the instance method with the same arguments.
            fragment.onScannerFinish(currentProgress, max, s, timeElapseInSeconds)
        }
    }
}
