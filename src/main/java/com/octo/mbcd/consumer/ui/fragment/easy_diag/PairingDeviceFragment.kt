/*
 * Runs the scanning and pairing step of the device installation. When the view is created it
 * registers a DeviceScanListener with the host activity and asks ValidateTokenViewModel to
 * validate the token for the stored email. On success, onValidateResponse applies the debug log
 * flag, initializes EasyDiagConnectionService and calls startInstall, which starts the scan.
 * Listener callbacks then move the flow on: a connection opens EasyDiagAssociatedFragment, errors
 * and timeouts open DiagnosticErrorFragment, and a disconnect restarts the install. The scanning
 * and paired flags link the callbacks to the lifecycle: onStop stops the service only while
 * scanning and detaches the listener, and onResume reattaches it and restarts the install once
 * paired.
 */
package com.octo.mbcd.consumer.ui.fragment.easy_diag

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.attrs.ResourceIds
import ble.DeviceScanListener
import app.ble.Logger
import app.datetime.IntentKeys
import app.fragment.DiagnosticLogFragment
import viewmodel.ValidateTokenViewModel
import com.galradex.nebualasdk.Data.NebulaDevice
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.model.ValidateResponse
import com.octo.mbcd.consumer.ui.activity.InstallEasyDiagDeviceActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.diagnostic.DiagnosticErrorFragment

class PairingDeviceFragment : BaseFragment() {
    private var pairingController: ValidateTokenViewModel? = null
    /**
     * True from a startInstall call until a found, connected, error or timeout callback, or until
     * onStop. onStop reads it to decide whether to stop the connection service.
     */
    private var scanning: Boolean = false
    /**
     * Set only after a successful token validation, so onResume restarts the install only from
     * then on.
     */
    private var paired: Boolean = false
    /**
     * Assigned in onViewCreated. Every use with !! assumes onViewCreated has already run.
     */
    var connectedActivity: InstallEasyDiagDeviceActivity? = null
        private set
    /**
     * Kept as a field so that onResume can register the same listener again after onStop has
     * cleared it.
     */
    private var deviceListener: DeviceScanListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_loading_device_connection_dialog, container, false)
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val api = ApiService.create()
        val repository = ApiRepository(api)
        // router must be non-null here, or this throws.
        pairingController =
            ValidateTokenViewModel(repository, router!!, this)
        requireView().findViewById<TextView>(ResourceIds.tvSubTitle)
            .text = getString(R.string.wait_few_seconds)
        requireView().findViewById<TextView>(ResourceIds.tvTitle)
            .text = getString(R.string.we_scanning_device)
        connectedActivity = requireActivity() as InstallEasyDiagDeviceActivity
        deviceListener = object : DeviceScanListener {
            override fun onError(errorMessage: String?) {
                setScanning(false)
                // An error with a null message only clears the scanning flag and shows no error
                // screen.
                errorMessage?.let { showErrorFragment(1, it) }
            }

            override fun onConnected(
                device: NebulaDevice?,
                nc1701SerialNumber: String?,
                firmwareVersion: String?,
                connectionMessage: String?,
            ) {
                setScanning(false)
                Log.d(TAG, "onConnected: $device")
                onDeviceConnected(device, nc1701SerialNumber, firmwareVersion, connectionMessage)
            }

            override fun onIdleTimeout(s: String?) {
                setScanning(false)
                // Timeouts use error type 0 with a fixed message, while listener errors use type
                // 1.
                showErrorFragment(0, "ScanningStatus.IdleTimedOut")
            }

            override fun onDisconnected(s: String?) {
                Log.d(TAG, "onDisconnected")
                // A disconnect starts the install again and marks the fragment as scanning, so a
                // following onStop stops the service.
                connectedActivity!!.startInstall()
                setScanning(true)
            }

            override fun onDeviceFound(deviceString: String) {
                Log.d(TAG, "onDeviceFound: $deviceString")
                this@PairingDeviceFragment.view?.findViewById<TextView>(ResourceIds.tvTitle)
                    ?.text = getString(R.string.we_connecting_device)
                // Scanning is cleared as soon as a device is found, so an onStop before the
                // connection completes does not stop the connection service.
                setScanning(false)
            }
        }
        connectedActivity!!.setDeviceListener(deviceListener)
        if (sessionStore.isLogEnabled) {
            requireView().findViewById<Button>(ResourceIds.btnOpenDialog)
                .visibility = View.VISIBLE
            requireView().findViewById<Button>(ResourceIds.btnOpenDialog)
                .setOnClickListener { v: View -> openDialog(this, v) }
        } else {
            requireView().findViewById<Button>(ResourceIds.btnOpenDialog).visibility = View.GONE
        }
        // The result is observed with viewLifecycleOwner, so responses that arrive after the view
        // is destroyed are not delivered.
        pairingController!!.validateToken(CommonRequest(sessionStore.readEmail()),true)
            .observe(viewLifecycleOwner) { apiResponse ->
                onValidateResponse(
                    this,
                    apiResponse
                )
            }

    }

    /**
     * Does nothing when the device is null. Otherwise it stores the serial number, firmware
     * version and message on the activity. With a non-empty stored email it replaces the screen
     * with EasyDiagAssociatedFragment and adds it to the back stack. With an empty email it shows
     * the session-expired dialog instead.
     */
    fun onDeviceConnected(
        deviceModel: NebulaDevice?,
        nc1701SerialNumber: String?,
        firmwareVersion: String?,
        connectionMessage: String?,
    ) {
        deviceModel?.let {
            connectedActivity!!.nc1701SerialNumber = nc1701SerialNumber
            connectedActivity!!.firmwareVersion = firmwareVersion
            connectedActivity!!.connectionMessage = connectionMessage

            val email = sessionStore.readEmail()
            if (!TextUtils.isEmpty(email)) {
                baseActivity.trackScreen(TAG)
                baseActivity.replaceFragment(
                    connectedActivity!!.containerId,
                    EasyDiagAssociatedFragment(),
                    true
                )
            } else {
                showSessionExpiredDialog(requireActivity(), getString(R.string.invalid_token))
            }
        }
    }

    fun setScanning(scanning: Boolean) {
        this.scanning = scanning
    }

    /**
     * Passes the type, the message and the code (0 by default) in arguments to
     * DiagnosticErrorFragment. The fragment replaces fl_container without a back stack entry, and
     * the header is hidden.
     */
    private fun showErrorFragment(errorType: Int, message: String, errorCode: Int = 0) {
        val arguments = Bundle()
            arguments.putInt(IntentKeys.diagnosticErrorTypeKey, errorType)
            arguments.putString(IntentKeys.diagnosticErrorMessageKey, message)
            arguments.putInt(IntentKeys.diagnosticErrorCodeKey, errorCode)

            val errorResultFragment: Fragment = DiagnosticErrorFragment()
            errorResultFragment.arguments = arguments
            connectedActivity?.replaceFragment(R.id.fl_container, errorResultFragment, false)
            connectedActivity?.findViewById<View>(ResourceIds.header)
                ?.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered again because onStop cleared it.
        connectedActivity!!.setDeviceListener(deviceListener)

        if (paired) {
            connectedActivity!!.startInstall()
            scanning = true
        }
    }

    /**
     * The service is stopped before the listener is detached. Scanning is then reset, so only
     * onResume or a callback can set it again.
     */
    public override fun onStop() {
        super.onStop()
        Log.d(TAG, "isScanning: $scanning")
        if (scanning) {
            connectedActivity!!.stopConnectionService()
        }
        connectedActivity!!.setDeviceListener(null)
        scanning = false
    }

    fun setPaired(paired: Boolean) {
        this.paired = paired
    }

    public override fun isOverlayToolbar(): Boolean = true

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private val TAG = PairingDeviceFragment::class.java.simpleName


    companion object {
        /**
         * A null response is ignored. Only isSuccess == true counts as success, so null or false
         * pops this screen. A null enableDiagnosticsDebug leaves the log setting unchanged. The
         * service is initialized with the token and email before startInstall runs.
         */
        private fun onValidateResponse(fragment: PairingDeviceFragment, apiResponse: ValidateResponse?) {
            apiResponse?.let {
                if (it.isSuccess == true) {
                    it.enableDiagnosticsDebug?.let {
                        fragment.sessionStore.setLogEnabled(it)
                        Logger.setEnabled(it)
                    }
                    EasyDiagConnectionService.initialize(
                        fragment.requireContext(),
                        fragment.sessionStore.getToken(true),
                        fragment.sessionStore.readEmail()
                    )
                    fragment.connectedActivity!!.startInstall()
                    fragment.setScanning(true)
                    fragment.setPaired(true)
                } else {
                    fragment.parentFragmentManager.popBackStack()
                }
            }
        }

        /**
         * Shows DiagnosticLogFragment as a modal on the parent fragment manager.
         */
        private fun openDialog(fragment: PairingDeviceFragment, v: View) {
            val dialog = DiagnosticLogFragment()
            dialog.showModal(fragment.parentFragmentManager)
        }
    }
}
