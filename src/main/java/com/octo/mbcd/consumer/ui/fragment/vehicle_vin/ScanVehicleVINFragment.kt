/*
 * Runs the VIN capture step inside ScanVehicleVINActivity. The user either taps scan, which checks
 * camera permission and asks the host to show its info dialog, or switches to manual entry. When
 * the host reports a scanned VIN through the callback set in onViewCreated, an AnalyseVINRequest
 * tagged with requestId is passed to EasyDiagConnectionService, and the broadcast receiver picks
 * up the matching reply. A positive ConsumerVehicleId makes the host fetch the vehicle details;
 * any other value shows an error dialog. The receiver is registered in onResume and unregistered
 * in onStop, so replies that arrive while the fragment is stopped are not handled here.
 */
package com.octo.mbcd.consumer.ui.fragment.vehicle_vin

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.galradex.nebualasdk.Data.APIResults.AnalyseVINResponse
import com.galradex.nebualasdk.Data.APIResults.ResponseWrapper
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.requestobject.AnalyseVINRequest
import com.octo.mbcd.consumer.api.status_response.ResponseMessage
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.ui.activity.ScanVehicleVINActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment

import com.google.gson.Gson

import app.attrs.ResourceIds
import app.ble.Logger
import app.datetime.ConfirmDialog
import app.datetime.ErrorHelper
import app.datetime.IntentKeys
import app.datetime.formatToken

class ScanVehicleVINFragment : BaseFragment() {
    private val tag = ScanVehicleVINFragment::class.java.simpleName
    /**
     * Call id sent with each analyse request. The receiver ignores any broadcast whose API_CALL_ID
     * extra differs, so replies meant for other callers on the same action are skipped.
     */
    private val requestId = 11
    /**
     * Host activity, set in onViewCreated. It is null before then, which is why the receiver and
     * click handlers reach it through safe calls.
     */
    private var activity: ScanVehicleVINActivity? = null

    /**
     * Acts only when the intent carries both the response and call-id extras and the call id
     * equals requestId. A missing id reads as -1, which never equals 11.
     */
    private val analyseVINReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.hasExtra("ANALYSE_VIN_RESPONSE") == true && intent.hasExtra(
                    "API_CALL_ID"
                ) == true &&
                intent.getIntExtra(
                    "API_CALL_ID",
                    -1
                ) == requestId
            ) {
                // A missing extra, or one of another type, casts to null, and the reply is then
                // dropped without any message.
                val wrapper =
                    intent.getSerializableExtra("ANALYSE_VIN_RESPONSE") as? ResponseWrapper<*>
                wrapper?.let {
                    // On success, the confirm dialog shown by the VIN callback is dismissed, but
                    // only when the payload is an AnalyseVINResponse and the host is set.
                    if (it.ok()) {
                        Log.d(tag, it.toString())
                        val response = (it.response as? AnalyseVINResponse)
                        response?.let { response ->
                            activity?.let { activity ->
                                activity.getConfirmDialog()?.dismiss()
                                Logger.log("RESPONSE: " + Gson().toJson(it))
                                // The full-diagnostics flag is stored on the host whether or not a
                                // vehicle id came back.
                                activity.setFullDiagnosticsAllowed(response.AllowFullDiagnostics)
                                // A positive ConsumerVehicleId leads to the detail fetch. Zero or
                                // a negative id goes to the error branch, where the Status code is
                                // turned into a message for the dialog.
                                if (response.ConsumerVehicleId > 0) {
                                    activity.setConsumerVehicleId(response.ConsumerVehicleId)
                                    // The id is stored first and then read back from the host, and
                                    // it is passed along with the formatted access token.
                                    activity.fetchVehicleDetail(
                                        activity.getAccessToken().formatToken(),
                                        activity.getConsumerVehicleId()
                                    )
                                } else {
                                    val message = ResponseMessage.getAnalyseVINMessageForQR(
                                        response.Status,
                                        activity
                                    )
                                    // The dialog cannot be cancelled and has only a Close button.
                                    // The empty listener object adds no action of this fragment's
                                    // own.
                                    ConfirmDialog.Builder(activity)
                                        .setCancelable(false)
                                        .setTitle(activity.getString(R.string.error))
                                        .setMessage(message).setNegativeButton(
                                            activity.getString(R.string.close),
                                            object : ConfirmDialog.NegativeListener {}
                                        )
                                        .build().show()
                                }
                            }
                        }
                    } else {
                        // On failure, the dialog is closed and ErrorHelper builds a user-facing
                        // message from the wrapper. The error is shown only if the receiver got a
                        // non-null context.
                        Log.d(tag, "onError: " + it.responseMessage)
                        activity?.getConfirmDialog()?.dismiss()
                        context?.let { cntext -> showError(ErrorHelper.getErrorMessage(it, cntext)) }
                    }
                }
            }
        }
    }


    /**
     * Switches btScan between enabled with the scan-now label and disabled with the scanning
     * label. requireView means it must run only while the view exists. In this file it is only
     * called from onStop, with true.
     */
    private fun setScanButtonEnabled(isEnabled: Boolean) {
        if (isEnabled) {
            requireView().findViewById<Button>(R.id.btScan).isEnabled = true
            requireView().findViewById<Button>(R.id.btScan).text =
                getString(R.string.scan_now)
        } else {
            requireView().findViewById<Button>(R.id.btScan).isEnabled = false
            requireView().findViewById<Button>(R.id.btScan).text =
                getString(R.string.scanning)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_scan_vehicle_vin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.llWhereIsVin)
            .setOnClickListener { showWhereToFindVinDialog(it) }
        // This cast ties the fragment to ScanVehicleVINActivity; any other host throws
        // ClassCastException here.
        activity = requireActivity() as ScanVehicleVINActivity
        // Runs for each scanned VIN. It stores the VIN, shows the host's confirm dialog while the
        // request is out, and builds the request from the stored VIN, so setVin must come before
        // getVin.
        activity?.setVinCallback { vinScanned ->
            activity?.let { activity ->
                activity.setVin(vinScanned.toString())
                activity.getConfirmDialog()?.show()
                val request = AnalyseVINRequest(
                    activity.getAccessToken().formatToken(),
                    activity.getVin(), "", "", "", true
                )
                request.let {
                    Logger.log("v1/Angel/Diagnostics/AnalyseVIN -->")
                    Logger.log(Gson().toJson(it).toString())
                }
                // The same requestId is passed here so the receiver can match the reply.
                EasyDiagConnectionService.analyseVin(
                    activity,
                    request, requestId
                )
            }
        }
        requireView().findViewById<Button>(R.id.btScan)
            .setOnClickListener { onScanButtonClick(it) }
        requireView().findViewById<TextView>(R.id.tvEnterVin)
            .setOnClickListener { onManualEntryClick(it) }

    }

    /**
     * On TIRAMISU and later the receiver is registered as not exported. Earlier versions guard it
     * with IntentKeys.RECEIVER_PERMISSION instead. Nothing is registered if the fragment has no
     * activity.
     */
    private fun registerAnalyseVINReceiver() {
        getActivity()?.let { hostActivity ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                hostActivity.registerReceiver(
                    analyseVINReceiver,
                    IntentFilter("ANALYSE_VIN_RESPONSE"),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else hostActivity.registerReceiver(
                analyseVINReceiver, IntentFilter("ANALYSE_VIN_RESPONSE"), IntentKeys.RECEIVER_PERMISSION, null
            )
        }
    }

    /**
     * Exceptions are caught and printed, so unregistering a receiver that is not registered does
     * not crash onStop.
     */
    private fun unregisterAnalyseVINReceiver() {
        try {
            getActivity()?.unregisterReceiver(analyseVINReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Pairs with the unregister call in onStop, so each resume after a stop registers the receiver
     * again.
     */
    override fun onResume() {
        super.onResume()
        registerAnalyseVINReceiver()
    }

    /**
     * Unregisters before super.onStop and re-enables the scan button, so it shows the scan-now
     * label when the fragment returns.
     */
    override fun onStop() {
        unregisterAnalyseVINReceiver()
        setScanButtonEnabled(true)
        super.onStop()
        Log.d(tag, "onStop")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return true
    }

    /**
     * Each call finishes the host activity before returning false.
     */
    override fun isBackEnabled(): Boolean {
        getActivity()?.finish()
        return false
    }

    /**
     * The layout is inflated against the host's clScanVehicle coordinator but not attached to it.
     * Tapping outside does not dismiss the sheet; only the close text or the got-it button does.
     */
    private fun showWhereToFindVinDialog(view: View) {
        val dialog = BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)
        val view: View = LayoutInflater.from(requireActivity()).inflate(
            R.layout.layout_bsd_where_vehicle_vin,
            (requireActivity() as ScanVehicleVINActivity).findViewById<CoordinatorLayout>(
                R.id.clScanVehicle
            ), false
        )


        val btClose: TextView =
            view.findViewById<RelativeLayout>(R.id.include_dialog_header)
                .findViewById(R.id.tv_close_dialog)
        val btStartAdding: Button = view.findViewById(R.id.bt_got_it)
        btClose.setOnClickListener { v: View? -> dismissWhereToFindDialog(dialog, v) }
        btStartAdding.setOnClickListener { v: View? ->
            dismissWhereToFindDialogOnGotIt(
                dialog, v
            )
        }
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(false)
        dialog.dismissWithAnimation = true
        dialog.show()
    }

    private fun dismissWhereToFindDialog(dialog: BottomSheetDialog, v: View?) {
        dialog.dismiss()
    }

    private fun dismissWhereToFindDialogOnGotIt(dialog: BottomSheetDialog, v: View?) {
        dialog.dismiss()
    }

    /**
     * Clears the scan-required flag first. If camera permission is already granted, the host shows
     * its info dialog; otherwise the permission is requested through the activity with the host's
     * request code, so the result goes to the activity rather than to this fragment.
     */
    private fun onScanButtonClick(mView: View) {
        activity?.setVinScanRequired(false)
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            (requireActivity() as ScanVehicleVINActivity).showInfoDialog(true)
        } else {
            ActivityCompat.requestPermissions(
                requireActivity(), arrayOf(
                    Manifest.permission.CAMERA
                ),
                ScanVehicleVINActivity.getPermissionRequestCode()
            )
        }
    }

    /**
     * Sets the scan-required flag to true, then replaces the host's container with
     * InsertVehicleVINFragment.
     */
    private fun onManualEntryClick(mView: View) {
        activity?.setVinScanRequired(true)
        baseActivity.replaceFragment(
            activity?.getContainerId()!!, InsertVehicleVINFragment(), true
        )
    }

}
