/*
 * Shows an error screen after a failed diagnostic scan, VIN read or device installation, built
 * from an error type, an error key, a numeric code and a vehicle name passed in the arguments.
 * onViewCreated chooses the icon, title, description and button labels from that key and from
 * which activity hosts the fragment. The two click handlers then re-run similar key and host
 * checks to decide where to navigate. Uploading logs shows a loading indicator, registers a
 * one-shot broadcast receiver and asks EasyDiagConnectionService to submit logs; the receiver
 * reports the outcome. A companion flag shared by all instances makes a repeated ignition-off
 * error show a different screen from the first.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.ui.activity.InstallEasyDiagDeviceActivity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.activity.ScanVehicleVINActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.easy_diag.DeviceInstallationFragment
import com.octo.mbcd.consumer.ui.fragment.easy_diag.PairingDeviceFragment
import com.octo.mbcd.consumer.ui.fragment.garage.GarageFragment
import com.octo.mbcd.consumer.ui.fragment.vehicle_vin.ScanVehicleVINFragment
import com.octo.mbcd.consumer.utils.BTResetService

import app.datetime.ErrorHelper
import app.datetime.IntentKeys

import app.fragment.NotificationFragment as MessageFragment

/**
 * Can be hosted by ScanVehicleVINActivity, InstallEasyDiagDeviceActivity or MainActivity. Much of
 * the layout and click behaviour branches on `activity is ...` checks against these hosts.
 */
class DiagnosticErrorFragment : BaseFragment() {

    val logTag: String = DiagnosticErrorFragment::class.java.simpleName
    /**
     * Because this is a constant true, the upload button is always labelled upload_log. Every
     * click on it therefore takes the submit path in onUploadLogClick.
     */
    private val canUploadLog: Boolean = true
    /**
     * The getter calls requireView() on every access, so it throws if used before the view exists
     * or after it is destroyed.
     */
    private val includeOverlayNavHeader get() = requireView().findViewById<View>(R.id.includeOverlayNavHeader)

    /**
     * One-shot listener for the log-submission result. It is registered by registerLogReceiver
     * just before submitLogsAndClear is called, and it unregisters itself on the first broadcast
     * it receives.
     */
    private val submitLogReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Unregistering comes before the isAdded check so the receiver is removed even when
            // the fragment has since detached.
            unregisterLogReceiver()
            // Hides the indicator that onUploadLogClick showed. The `!!` throws a
            // NullPointerException if progressDialog is null at this point.
            progressDialog!!.hideLoading()
            // The code below calls requireView() and getString(), which would throw on a detached
            // fragment, so the method stops here in that case.
            if (!isAdded || view == null) return

            if (intent != null && intent.hasExtra("SUBMIT_LOG_RESPONSE")) {
                // A missing extra or one that is not a ResponseWrapper makes the method return
                // silently, leaving the button enabled.
                val responseWrapper = intent.getSerializableExtra("SUBMIT_LOG_RESPONSE") as? ResponseWrapper<*> ?: return

                if (responseWrapper.ok()) {
                    Log.d(logTag, responseWrapper.toString())

                    // The button is disabled whenever the response is any Boolean, so a false
                    // result also disables it. Only a non-Boolean or null response leaves it
                    // enabled.
                    val response = responseWrapper.response as? Boolean
                    response?.let {
                        requireView().findViewById<Button>(R.id.btUploadLog).isEnabled = false
                    }
                } else {
                    Log.d(logTag, "onError: ${responseWrapper.responseMessage}")

                    // Two known failure keys map to localized strings. Any other message is shown
                    // as it arrives; for example "SubmitLogRequestStatus.EmptyLogFile" becomes
                    // R.string.SubmitLogRequestStatus_EmptyLogFile.
                    var errorMessage = when (responseWrapper.responseMessage) {
                        "SubmitLogRequestStatus.EmptyLogFile" -> getString(R.string.SubmitLogRequestStatus_EmptyLogFile)
                        "SubmitLogRequestStatus.ErrorSendingLog" -> getString(R.string.SubmitLogRequestStatus_ErrorSendingLog)
                        else -> responseWrapper.responseMessage
                    }

                    // Delegates to BaseFragment.showError through the override at the end of the
                    // class.
                    showError(errorMessage)
                }
            }
        }
    }

    companion object {
        /**
         * Static state that lives as long as the process and is shared by every instance.
         * onViewCreated sets it on the first ignition-off error, so a later instance shows the
         * "cannot read ignition" variant until setIgnitionPromptShown(false) is called.
         */
        private var isIgnitionPromptShown: Boolean = false

        fun setIgnitionPromptShown(isIgnitionPromptShown: Boolean) {
            DiagnosticErrorFragment.isIgnitionPromptShown = isIgnitionPromptShown
        }
    }

    /**
     * Inside ScanVehicleVINActivity the whole activity is finished and false is returned. In every
     * other host true is returned and nothing else happens.
     */
    override fun isBackEnabled(): Boolean {
        if (activity is ScanVehicleVINActivity) {
            requireActivity().finish()
            return false
        }

        return true
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_diagnostic_scan_error, container, false)
    }

    /**
     * The steps run in a fixed order and later steps overwrite earlier ones. First come the
     * defaults, then icon and text by error type, then the description from ErrorHelper, the icon
     * override, the title, and finally the button labels and listeners. Moving a step changes
     * which value wins.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as? MainActivity)?.setBottomNavigationVisible(false)

        // The back arrow pops the host activity's fragment back stack rather than calling
        // isBackEnabled.
        includeOverlayNavHeader.findViewById<ImageView>(R.id.ivBackArrow).setOnClickListener { onBackNavigationClick(it) }
        // These defaults apply only when there are no arguments. Type 0 gives the warning styling
        // and code 0 keeps the error-code line hidden.
        var diagnosticErrorType = 0
        var errorMessage = ""
        var errorCode = 0
        var vehicleName = ""
        if (arguments != null) {
            // A missing type key yields -1, which is non-zero. For example, arguments without
            // DIAGNOSTIC_ERROR_TYPE get the ic_device_error icon in the branch below.
            diagnosticErrorType = requireArguments().getInt(IntentKeys.DIAGNOSTIC_ERROR_TYPE, -1)
            errorMessage = requireArguments().getString(IntentKeys.DIAGNOSTIC_ERROR_MESSAGE, "")
            errorCode = requireArguments().getInt(IntentKeys.DIAGNOSTIC_ERROR_CODE, 0)
            vehicleName = requireArguments().getString(IntentKeys.VEHICLE_NAME, "")
        }
        // Both views start hidden, and only the branches below make them visible again.
        requireView().findViewById<TextView>(R.id.tvTryAgain).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvErrorCode).visibility = View.GONE
        // A negative code replaces the message with a network key and forces type 0. For example,
        // -2 becomes "NetworkStatus.AuthenticationError", and -1 or -5 become
        // "NetworkStatus.NoResponse". A positive code such as 42 is shown through
        // R.string.error_code_is, and 0 stays hidden.
        if (errorCode < 0) {
            errorMessage = if (errorCode == -2) "NetworkStatus.AuthenticationError"
            else "NetworkStatus.NoResponse"
            diagnosticErrorType = 0
        } else if (errorCode > 0) {
            requireView().findViewById<TextView>(R.id.tvErrorCode).text = getString(
                R.string.error_code_is,
                errorCode
            )
            requireView().findViewById<TextView>(R.id.tvErrorCode).visibility = View.VISIBLE
        }
        // A non-zero type keeps the layout's own title and description with a device-error icon.
        // Type 0 sets the warning icon, the uninstalled title and a warning description, and that
        // description is replaced just below.
        if (diagnosticErrorType != 0) {
            requireView().findViewById<ImageView>(R.id.ivIcon)
                .setImageResource(R.drawable.ic_device_error)
            if (canUploadLog)
                requireView().findViewById<Button>(R.id.btUploadLog).text = getString(R.string.upload_log)
            else
                requireView().findViewById<Button>(R.id.btUploadLog).text = getString(R.string.contact_support)
        } else {
            requireView().findViewById<ImageView>(R.id.ivIcon)
                .setImageResource(R.drawable.ic_diagnostic_warning)
            if (canUploadLog)
                requireView().findViewById<Button>(R.id.btUploadLog).text = getString(R.string.upload_log)
            else
                requireView().findViewById<Button>(R.id.btUploadLog).text = getString(R.string.contact_support)
            requireView().findViewById<TextView>(R.id.tvTitle)
                .text = getString(R.string.diagnostic_uninstalled)
            requireView().findViewById<TextView>(R.id.tvDescription).text =
                getString(R.string.diagnostic_scan_warning_message)
        }

        // Maps the raw key to a string resource, passing whether the host is the VIN activity so
        // the helper can pick a variant. A null result means the key has no mapping.
        val errorResId = ErrorHelper.getErrorStringRes(errorMessage, activity is ScanVehicleVINActivity)
        if (errorResId != null) {
            // Only this resource takes a format argument, which is filled with the vehicle name
            // read from the arguments.
            if (errorResId == R.string.AnalyseVINStatus_ConfigFileRequiredVINMismatch) {
                requireView().findViewById<TextView>(R.id.tvDescription).text =
                    getString(errorResId, vehicleName)
            } else
                requireView().findViewById<TextView>(R.id.tvDescription).setText(errorResId)

        } else {
            // Unmapped errors show the raw error key
            requireView().findViewById<TextView>(R.id.tvDescription).text = errorMessage
        }
        // For type 1 only, any of these resources switches the icon back to the warning drawable.
        // A null errorResId is never in the array, so unmapped keys keep ic_device_error. Other
        // non-zero types also keep it.
        if (diagnosticErrorType == 1 && errorResId in arrayOf(
                R.string.ParametersRequestStatus_ConfigFileNotAvailable,
                R.string.ParametersRequestStatus_DescriptionsNotAvailable,
                R.string.ReadIgnitionStatus_DeviceError,
                R.string.ReadIgnitionStatus_GenericFailure,
                R.string.ReadMotionStatus_VehicleInMotion,
                R.string.ScanningStatus_IdleTimedOut,
                R.string.ScanningStatus_RegistrationError,
                R.string.AnalyseVINStatus_VehicleInstallationNeeded,
                R.string.AnalyseVINStatus_ConfigFileRequiredVINMismatch,
                R.string.BluetoothStatus_DeviceDisconnected,
                R.string.BluetoothStatus_BluetoothDisabled,
                R.string.BluetoothStatus_ConnectionFailed,

                R.string.ReadVINRequest_IgnitionOff,

                R.string.ReadVINRequest_NotPresentOrInvalid_install,
                R.string.ReadVINRequest_NoEcuReplied_install,
                R.string.ReadVINRequest_EmptyData_install,
                R.string.ReadVINRequest_GenericError_install,

                R.string.ReadVINRequest_NotPresentOrInvalid_diagnostic,
                R.string.ReadVINRequest_NoEcuReplied_diagnostic,
                R.string.ReadVINRequest_EmptyData_diagnostic,
                R.string.ReadVINRequest_GenericError_diagnostic,

                R.string.IdentifyVehicleScriptResult_ScriptDownloadError,
                R.string.ExecuteDTCScriptResult_ScriptDownloadError,

                R.string.DeviceStatus_PreviousCommandInProgress,
                R.string.DeviceStatus_GenericError
            )
        )
            requireView().findViewById<ImageView>(R.id.ivIcon)
                .setImageResource(R.drawable.ic_diagnostic_warning)

        // The title is chosen from the resolved resource. Three resources get fixed titles, and
        // everything else falls through to the error-group lookup at the end.
        if (errorResId == R.string.AnalyseVINStatus_ConfigFileRequiredVINMismatch)
            requireView().findViewById<TextView>(R.id.tvTitle).text =
                getString(R.string.device_reassigned)
        else if (errorResId == R.string.ReadVINRequest_IgnitionOff) {
            // The first ignition-off error offers a retry, a repeated one only lets the user finish
            if (isIgnitionPromptShown) {
                // This is the second or later ignition-off error since the flag was set. It shows
                // an error icon and a Finish secondary button, and no try-again link.
                requireView().findViewById<TextView>(R.id.tvTitle).text =
                    getString(R.string.cannot_read_ignition)
                requireView().findViewById<TextView>(R.id.tvDescription).text =
                    getString(R.string.cannot_read_ignition_description)
                requireView().findViewById<ImageView>(R.id.ivIcon)
                    .setImageResource(R.drawable.ic_device_error)
                requireView().findViewById<Button>(R.id.btSecondary).text =
                    getString(R.string.finish)
            } else {
                // The flag is set before the UI is filled in so that the next instance, even in
                // another host, takes the branch above.
                isIgnitionPromptShown = true
                requireView().findViewById<TextView>(R.id.tvTitle).text =
                    getString(R.string.turn_ignition_on)
                requireView().findViewById<TextView>(R.id.tvDescription).text =
                    getString(R.string.ignition_description_short_with_try_again)
                requireView().findViewById<ImageView>(R.id.ivIcon)
                    .setImageResource(R.drawable.ic_ignitions)
                requireView().findViewById<Button>(R.id.btSecondary).text =
                    getString(R.string.cancel)

                // The try-again link appears only on the first prompt. It opens the ignition help
                // sheet rather than retrying anything directly.
                requireView().findViewById<TextView>(R.id.tvTryAgain).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvTryAgain)
                    .setOnClickListener { onIgnitionHelpClick(it) }
            }
        } else if (errorResId == R.string.ScanningStatus_RegistrationError)
            requireView().findViewById<TextView>(R.id.tvTitle).text =
                getString(R.string.bluetooth_notification_title)
        else {
            // Fallback title from the key's error group. When the group is null the title is
            // cleared to an empty string.
            val errorGroupResId = ErrorHelper.getErrorGroupRes(errorMessage)

            errorGroupResId?.let {
                requireView().findViewById<TextView>(R.id.tvTitle).setText(it)
            } ?: requireView().findViewById<TextView>(R.id.tvTitle).setText("")
        }

        includeOverlayNavHeader.findViewById<TextView>(R.id.tvPageTitle).text =
            getString(R.string.diagnostic_scan)

        // Button labels are chosen by the raw key, not the resource. The key lists here are
        // checked first and apply in every host; only after them do the host-specific rules run.
        if (errorMessage == "AnalyseVINStatus.VehicleNotAuthorised" ||
            errorMessage == "AnalyseVINStatus.ScannerNotAuthorised" ||
            errorMessage == "AnalyseVINStatus.VoucherRejected" ||
            errorMessage == "ScannerStatus.DealerMissing" ||
            errorMessage == "IdentifyVehicleScriptResult.ProcessResultsError" ||
            errorMessage == "ExecuteDTCScriptResult.ProcessResultsError"
        ) {
            requireView().findViewById<Button>(R.id.btPrimary).text =
                getString(R.string.finish)
        } else if (errorMessage == "ReadVINRequest.IgnitionOff") {
            // The secondary button's label was already set to cancel or finish in the ignition
            // branch above. Here it is only made visible.
            requireView().findViewById<Button>(R.id.btSecondary).visibility = View.VISIBLE
        } else if (errorMessage == "ScanningStatus.RegistrationError") {
            requireView().findViewById<Button>(R.id.btPrimary).text =
                getString(R.string.reset_bt_retry)
        } else if (activity is ScanVehicleVINActivity) {
            // In the VIN host a disconnection offers a way back to the dashboard. VIN read and
            // analysis failures offer manual vehicle creation, with the primary button acting as
            // cancel.
            if (errorMessage == "BluetoothStatus.DeviceDisconnected") {
                requireView().findViewById<Button>(R.id.btSecondary).text = getString(R.string.back_to_dashboard)
                requireView().findViewById<Button>(R.id.btSecondary).visibility = View.VISIBLE
            } else if (errorMessage.startsWith("ReadVINRequest.") ||
                errorMessage == "AnalyseVINStatus.InvalidVIN" ||
                errorMessage == "AnalyseVINStatus.UnknownVIN" ||
                errorMessage == "AnalyseVINStatus.NoDiagnosticVIN"
            ) {
                requireView().findViewById<Button>(R.id.btSecondary).text = getString(R.string.create_vehicle_manually)
                requireView().findViewById<Button>(R.id.btSecondary).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.btPrimary).text = getString(R.string.cancel)
            }
        } else if (activity is InstallEasyDiagDeviceActivity) {
            // In the install host an idle timeout offers help finding the device. Any key not
            // starting with "ScannerStatus." relabels the primary button to create the vehicle
            // manually.
            if (errorMessage == "ScanningStatus.IdleTimedOut") {
                requireView().findViewById<Button>(R.id.btSecondary).text = getString(R.string.where_is_my_device)
                requireView().findViewById<Button>(R.id.btSecondary).visibility = View.VISIBLE
            } else if (!errorMessage.startsWith("ScannerStatus."))
                requireView().findViewById<Button>(R.id.btPrimary).text =
                    getString(R.string.create_vehicle_manually)
        } else {
            // Any other host, typically MainActivity. The label depends on whether the fix is
            // finishing, reinstalling the device, running a scan or cancelling.
            if (errorMessage == "AnalyseVINStatus.NoDiagnostics")
                requireView().findViewById<Button>(R.id.btPrimary).text = getString(R.string.finish)
            else if (errorMessage == "ParametersRequestStatus.ConfigFileNotAvailable" ||
                errorMessage == "AnalyseVINStatus.ConfigFileRequiredVINMismatch"
            )
                requireView().findViewById<Button>(R.id.btPrimary).text =
                    getString(R.string.reinstall_diagnostic_device)
            else if (errorMessage == "AnalyseVINStatus.VehicleInstallationNeeded") {
                requireView().findViewById<Button>(R.id.btPrimary).text = getString(R.string.run_scan_now)
                requireView().findViewById<Button>(R.id.btSecondary).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.btSecondary).text = getString(R.string.cancel)
            } else if (errorMessage.startsWith("ReadVINRequest.") ||
                errorMessage == "BluetoothStatus.ConnectionFailed"
            ) {
                requireView().findViewById<Button>(R.id.btSecondary).text = getString(R.string.cancel)
                requireView().findViewById<Button>(R.id.btSecondary).visibility = View.VISIBLE
            }
        }

        // Both listeners capture the final errorMessage, including the network key substituted for
        // negative codes, so the click handlers see the same key the labels were chosen from.
        requireView().findViewById<Button>(R.id.btPrimary)
            .setOnClickListener { onPrimaryButtonClick(errorMessage, it) }

        requireView().findViewById<Button>(R.id.btSecondary).setOnClickListener {
            onSecondaryButtonClick(errorMessage, it)
        }

        requireView().findViewById<Button>(R.id.btUploadLog).setOnClickListener { onUploadLogClick(it) }
    }

    /**
     * Mirrors the labelling logic in onViewCreated. Each key and host pair here should match the
     * label that onViewCreated gave the primary button.
     */
    private fun onPrimaryButtonClick(errorMessage: String, v: View) {
        // Called first on every primary click, before any navigation or finish.
        EasyDiagConnectionService.delayReadBackground(requireContext())
        // These three keys restart MainActivity as a new task with the back stack cleared,
        // whatever the host.
        if (errorMessage == "ScannerStatus.DealerMissing" ||
            errorMessage == "IdentifyVehicleScriptResult.ProcessResultsError" ||
            errorMessage == "ExecuteDTCScriptResult.ProcessResultsError"
        ) {
            val landingPage = Intent(requireActivity(), MainActivity::class.java)
            landingPage.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(landingPage)
        } else if (activity is ScanVehicleVINActivity) {
            (activity as? ScanVehicleVINActivity)?.let { activity ->
                activity.setVinScanRequired(true)
                // Authorisation and voucher failures return RESULT_OK with INSTALL_FAILED=true to
                // the activity that started the VIN scan.
                if (errorMessage == "AnalyseVINStatus.VehicleNotAuthorised" ||
                    errorMessage == "AnalyseVINStatus.ScannerNotAuthorised" ||
                    errorMessage == "AnalyseVINStatus.VoucherRejected" ||
                    errorMessage == "ScannerStatus.DealerMissing"
                ) {
                    val intent = Intent()
                    intent.putExtra(IntentKeys.INSTALL_FAILED, true)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                } else if (errorMessage == "BluetoothStatus.DeviceDisconnected") {
                    // The disconnection key itself is passed back as the DEVICE_DISCONNECTED
                    // extra.
                    val intent = Intent().putExtra(IntentKeys.DEVICE_DISCONNECTED, errorMessage)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                } else if ((errorMessage.startsWith("ReadVINRequest.") &&
                    errorMessage != "ReadVINRequest.IgnitionOff") ||
                    errorMessage == "AnalyseVINStatus.InvalidVIN" ||
                    errorMessage == "AnalyseVINStatus.UnknownVIN" ||
                    errorMessage == "AnalyseVINStatus.NoDiagnosticVIN"
                ) {
                    // VIN read and analysis failures go to a fresh MainActivity task. IgnitionOff
                    // is excluded so it falls into the else branch, which only finishes the
                    // activity.
                    val intent = Intent(requireActivity(), MainActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } else {
                    // A registration error resets Bluetooth before finishing. Every other
                    // remaining key just finishes the activity.
                    if (errorMessage == "ScanningStatus.RegistrationError")
                        BTResetService.resetBluetooth(context)
                    activity.finish()
                }
            }
        } else if (activity is InstallEasyDiagDeviceActivity) {
            (activity as? InstallEasyDiagDeviceActivity)?.let {
                // Remove the installation and pairing fragments
                it.removeFragment(DeviceInstallationFragment::class.java.simpleName)
                // Both installation fragments are removed on every primary click in this host,
                // before the key is examined.
                it.removeFragment(PairingDeviceFragment::class.java.simpleName)
                // An idle timeout marks the scan finished and a registration error resets
                // Bluetooth. Any other key launches ScanVehicleVINActivity with an intent the host
                // prepares.
                if (errorMessage == "ScanningStatus.IdleTimedOut")
                    it.setScanFinished(true)
                else if (errorMessage == "ScanningStatus.RegistrationError")
                    BTResetService.resetBluetooth(context)
                else {
                    val intent = Intent(requireActivity(), ScanVehicleVINActivity::class.java)
                    startActivity(it.prepareIntent(intent))
                }
            }
        } else {
            // These keys end the flow by restarting MainActivity as a new task with the back stack
            // cleared.
            if (errorMessage == "AnalyseVINStatus.VehicleNotAuthorised" ||
                errorMessage == "AnalyseVINStatus.ScannerNotAuthorised" ||
                errorMessage == "AnalyseVINStatus.NoDiagnostics" ||
                errorMessage == "AnalyseVINStatus.VoucherRejected"
            ) {
                val intent = Intent(requireActivity(), MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)

            } else if (errorMessage == "ParametersRequestStatus.ConfigFileNotAvailable" ||
                errorMessage == "AnalyseVINStatus.VehicleInstallationNeeded" ||
                errorMessage == "AnalyseVINStatus.ConfigFileRequiredVINMismatch"
            ) {
                (activity as? MainActivity)?.setSelectedNavigationItem(R.id.home_menu)
                (activity as? MainActivity)?.let {
                    // Selects the home tab, then loads the garage with KEY_IS_BACK_PRESS_EXECUTE
                    // set to false.
                    val garageFragment = GarageFragment()
                    val args = Bundle()
                    args.putBoolean(BaseFragment.KEY_IS_BACK_PRESS_EXECUTE, false)
                    garageFragment.arguments = args
                    it.loadFragment(garageFragment, true)
                }
            } else {
                // Everything else behaves like a back press in MainActivity, after a Bluetooth
                // reset for a registration error. In a non-MainActivity host the safe cast makes
                // this a no-op.
                if (errorMessage == "ScanningStatus.RegistrationError")
                    BTResetService.resetBluetooth(context)
                (requireActivity() as? MainActivity)?.onBackPressed()
            }
        }
    }

    /**
     * Handles the secondary button, whose visibility and label onViewCreated set for only some
     * keys.
     */
    private fun onSecondaryButtonClick(errorMessage: String, v: View) {
        // Called first on every secondary click, as in onPrimaryButtonClick.
        EasyDiagConnectionService.delayReadBackground(requireContext())
        // Ignition-off is checked before the host, so both Cancel and Finish restart MainActivity
        // in any host.
        if (errorMessage == "ReadVINRequest.IgnitionOff") {
            val landingPage = Intent(requireActivity(), MainActivity::class.java)
            landingPage.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(landingPage)
        } else if (activity is ScanVehicleVINActivity) {
            (activity as? ScanVehicleVINActivity)?.let {
                if (errorMessage == "BluetoothStatus.DeviceDisconnected") {
                    val landingPage = Intent(requireActivity(), MainActivity::class.java)
                    landingPage.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(landingPage)

                } else {
                    // Other VIN-host errors request a new VIN scan and replace the container with
                    // a fresh ScanVehicleVINFragment.
                    it.setVinScanRequired(true)
                    it.replaceFragment(
                        R.id.fl_container,
                        ScanVehicleVINFragment(),
                        true
                    )
                }
            }
        } else if (activity is InstallEasyDiagDeviceActivity) {
            // The install host's secondary button, shown as "where is my device", opens the
            // find-OBD-port sheet. Both of the sheet's buttons only dismiss it.
            val bottomSheetDialog =
                BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)

            // The parent is passed only for layout parameters; with attachToRoot false the view is
            // not added to it.
            val layoutView: View = LayoutInflater.from(requireActivity())
                .inflate(
                    R.layout.layout_bsd_find_obd_port,
                    requireView().findViewById<ConstraintLayout>(R.id.llBottomSheetDialog),
                    false
                )
            val textViewClose: TextView =
                layoutView.findViewById<RelativeLayout>(R.id.include_dialog_header).findViewById(R.id.tv_close_dialog)
            val buttonGoBack: Button = layoutView.findViewById(R.id.bt_go_back)

            textViewClose.setOnClickListener { onCloseFindObdPortClick(bottomSheetDialog, it) }
            buttonGoBack.setOnClickListener { onGoBackFindObdPortClick(bottomSheetDialog, it) }

            bottomSheetDialog.setContentView(layoutView)
            // Touching outside does not dismiss the sheet, so only its close and go-back buttons
            // do.
            bottomSheetDialog.setCanceledOnTouchOutside(false)
            bottomSheetDialog.dismissWithAnimation = true
            bottomSheetDialog.show()
        } else if (errorMessage == "AnalyseVINStatus.VehicleInstallationNeeded") {
            val landingPage = Intent(requireActivity(), MainActivity::class.java)
            landingPage.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(landingPage)
        } else
            (requireActivity() as? MainActivity)?.onBackPressed()
    }

    private fun onUploadLogClick(v: View) {
        if (canUploadLog) {
            // The receiver is registered before the submission starts so that a fast response
            // broadcast is not missed.
            progressDialog!!.showLoading()
            registerLogReceiver()
            EasyDiagConnectionService.submitLogsAndClear(context)
        } else {
            showContactSupportDialog()
        }
    }

    /**
     * Does nothing when the fragment is detached, because activity is then null.
     */
    private fun onBackNavigationClick(v: View) {
        activity?.supportFragmentManager?.popBackStack()
    }

    private fun onIgnitionHelpClick(v: View) {
        showIgnitionHelpDialog()
    }

    private fun onCloseIgnitionHelpClick(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

    private fun onCloseContactDialogClick(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

    private fun onGoBackFindObdPortClick(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

    private fun onCloseFindObdPortClick(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

    /**
     * Opens the message fragment as a dialog with IS_BACK_PRESS_EXECUTE set to true, then closes
     * the contact sheet.
     */
    private fun onMessageClick(bottomSheetDialog: BottomSheetDialog, v: View) {
        val args = Bundle()
        args.putBoolean(IntentKeys.IS_BACK_PRESS_EXECUTE, true)
        val messageFragment = MessageFragment()
        messageFragment.arguments = args
        messageFragment.showDialog(parentFragmentManager)
        bottomSheetDialog.dismiss()
    }

    /**
     * Only shows the "under development" toast.
     */
    private fun onEmailClick(v: View) {
        Toast.makeText(requireActivity(), getString(R.string.function_under_development), Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Only shows the "under development" toast.
     */
    private fun onPhoneClick(v: View) {
        Toast.makeText(requireActivity(), getString(R.string.function_under_development), Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Help sheet opened from the try-again link on the first ignition-off prompt. Only its close
     * control dismisses it.
     */
    private fun showIgnitionHelpDialog() {
        val bottomSheetDialog =
            BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)

        val layoutView: View = LayoutInflater.from(requireActivity())
            .inflate(
                R.layout.layout_bsd_how_ignition_works,
                requireView().findViewById<ConstraintLayout>(R.id.llBottomSheetDialog), false
            )
        val textViewClose: TextView =
            layoutView.findViewById<RelativeLayout>(R.id.include_dialog_header).findViewById(R.id.tv_close_dialog)

        textViewClose.setOnClickListener { onCloseIgnitionHelpClick(bottomSheetDialog, it) }

        bottomSheetDialog.setContentView(layoutView)
        bottomSheetDialog.setCanceledOnTouchOutside(false)
        bottomSheetDialog.dismissWithAnimation = true
        bottomSheetDialog.show()
    }

    /**
     * Contact sheet for the non-upload path. tv_dial goes to onPhoneClick, tv_message to
     * onMessageClick, tv_email to onEmailClick and bt_close dismisses the sheet.
     */
    private fun showContactSupportDialog() {
        val bottomSheetDialog =
            BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)

        val layoutView: View = LayoutInflater.from(requireActivity())
            .inflate(
                R.layout.layout_bsd_diagnostic_contact_support,
                requireView().findViewById<ConstraintLayout>(R.id.llBottomSheetDialog), false
            )
        val responsiveRangeContactTitle: TextView = layoutView.findViewById(R.id.tv_title)
        val responsiveRangeContactDescription: TextView = layoutView.findViewById(R.id.tv_contact_address)
        val responsiveRangeContactPhone: TextView = layoutView.findViewById(R.id.tv_dial)
        val responsiveRangeContactEmail: TextView = layoutView.findViewById(R.id.tv_message)
        val responsiveRangeContactClose: TextView = layoutView.findViewById(R.id.tv_email)
        val responsiveRangeButtonClose: Button = layoutView.findViewById(R.id.bt_close)

        // The title and address views are looked up above but get no listener.
        responsiveRangeContactPhone.setOnClickListener { onPhoneClick(it) }
        responsiveRangeContactEmail.setOnClickListener { onMessageClick(bottomSheetDialog, it) }
        responsiveRangeContactClose.setOnClickListener { onEmailClick(it) }
        responsiveRangeButtonClose.setOnClickListener { onCloseContactDialogClick(bottomSheetDialog, it) }

        bottomSheetDialog.setContentView(layoutView)
        bottomSheetDialog.setCanceledOnTouchOutside(false)
        bottomSheetDialog.dismissWithAnimation = true
        bottomSheetDialog.show()
    }

    /**
     * Registers on the host activity, not the fragment, with the broadcast action
     * "SUBMIT_LOG_RESPONSE". On API 33 and later the receiver is not exported. Earlier versions
     * require senders to hold IntentKeys.RECEIVER_PERMISSION. With no activity nothing is
     * registered.
     */
    private fun registerLogReceiver() {
        activity?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.registerReceiver(submitLogReceiver, IntentFilter("SUBMIT_LOG_RESPONSE"), Context.RECEIVER_NOT_EXPORTED)
            } else it.registerReceiver(submitLogReceiver, IntentFilter("SUBMIT_LOG_RESPONSE"), IntentKeys.RECEIVER_PERMISSION, null)
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException. The catch
     * turns that case into a logged stack trace.
     */
    private fun unregisterLogReceiver() {
        try {
            submitLogReceiver?.let { activity?.unregisterReceiver(submitLogReceiver) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        Log.d(logTag, "onResume")
    }

    override fun onStop() {
        Log.d(logTag, "onStop")
        super.onStop()
    }

    /**
     * The toolbar overlays the content only inside the VIN-scan and installation activities.
     */
    override fun isOverlayToolbar(): Boolean {
        return activity is ScanVehicleVINActivity || activity is InstallEasyDiagDeviceActivity
    }

    /**
     * Overridden only to call the base implementation unchanged.
     */
    override fun showError(message: String) {
        super.showError(message)
    }
}
