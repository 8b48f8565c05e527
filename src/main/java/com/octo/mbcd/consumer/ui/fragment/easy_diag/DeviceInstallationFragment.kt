/*
 * Runs the device installation step of the install flow, inside the host
 * InstallEasyDiagDeviceActivity. On view creation it shows the activity's installation header and
 * log link, then wires five buttons. The pairing button stops any running
 * EasyDiagConnectionService activity and moves to PairingDeviceFragment. The "no device" button
 * swaps the instruction panel for a disconnection panel. The help and customer service buttons
 * each open a bottom sheet. From the customer service sheet the user can open ContactUsActivity or
 * start the VIN scan through the activity's installLauncher.
 */
package com.octo.mbcd.consumer.ui.fragment.easy_diag

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.ui.activity.ContactUsActivity
import com.octo.mbcd.consumer.ui.activity.InstallEasyDiagDeviceActivity
import com.octo.mbcd.consumer.ui.activity.ScanVehicleVINActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import app.datetime.ActivityUtils

class DeviceInstallationFragment : BaseFragment() {
    private lateinit var installActivity: InstallEasyDiagDeviceActivity
    /**
     * Log tag for this class, used when logging the serial number.
     */
    private val tag = DeviceInstallationFragment::class.java.simpleName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_diag_device_installation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only works in InstallEasyDiagDeviceActivity: any other host makes this cast throw. The
        // cached activity is used later for containerId, serialNumber, prepareIntent and
        // installLauncher.
        installActivity = requireActivity() as InstallEasyDiagDeviceActivity
        // These views belong to the activity, not this layout. They stay shown until another
        // fragment changes them; EasyDiagAssociatedFragment sets both to GONE.
        installActivity.findViewById<View>(R.id.ll_device_install).visibility = View.VISIBLE
        installActivity.findViewById<View>(R.id.tv_view_log).visibility = View.VISIBLE
        installActivity.findViewById<View>(R.id.ll_device_install).findViewById<TextView>(R.id.tv_device_install).text =
                getString(R.string.diagnostic_device_installation)

        Log.d(tag, "Serial Number: ${installActivity.serialNumber}")
        // Each handler is a method reference taking the clicked View, so the handlers below keep
        // an unused View parameter to match View.OnClickListener.
        requireView().findViewById<Button>(R.id.bt_continue_without_device).setOnClickListener(this::onNoDeviceClick)
        requireView().findViewById<TextView>(R.id.tv_ignition).setOnClickListener(this::onIgnitionHelpClick)
        requireView().findViewById<TextView>(R.id.tv_obd_port).setOnClickListener(this::onObdPortHelpClick)
        requireView().findViewById<Button>(R.id.bt_customer_service).setOnClickListener(this::onContactServiceClick)
        requireView().findViewById<Button>(R.id.bt_pair_device).setOnClickListener(this::onPairDeviceClick)
    }

    override fun isOverlayToolbar(): Boolean {
        return true
    }

    /**
     * Toggles between two panels of the same layout. It does not navigate, so the back stack is
     * unchanged.
     */
    private fun onNoDeviceClick(view: View) {
        requireView().findViewById<NestedScrollView>(R.id.nsv_diag_scan_instruction).visibility = View.GONE
        requireView().findViewById<NestedScrollView>(R.id.nsv_diag_device_disconnection).visibility = View.VISIBLE
    }

    /**
     * If the service is running, its connection is cleared first. A connected device is
     * disconnected; otherwise the scan in progress is stopped. Pairing then starts from an idle
     * service. When the service is not running, nothing is stopped and the fragment is replaced
     * directly.
     */
    private fun onPairDeviceClick(v: View) {
        // Disconnect or stop scanning when the connection service is already running
        if (ActivityUtils.isServiceRunning(requireActivity(), EasyDiagConnectionService::class.java)) {
            if (EasyDiagConnectionService.isDeviceConnected()) {
                EasyDiagConnectionService.disconnect(requireContext())
            } else {
                EasyDiagConnectionService.stopScan(requireContext())
            }
        }
        // The pairing screen goes into the activity's own container, found through
        // installActivity.containerId.
        baseActivity.replaceFragment(installActivity.containerId, PairingDeviceFragment(), true)
    }

    private fun onIgnitionHelpClick(view: View) {
        showIgnitionDialog()
    }

    private fun onObdPortHelpClick(v: View) {
        showObdPortDialog()
    }

    private fun onContactServiceClick(v: View) {
        showContactServiceDialog()
    }

    private fun showContactServiceDialog() {
        // All three bottom sheets are built the same way: a new dialog on each call, inflated
        // content, header controls, then setContentView and show().
        val bottomSheetDialog = BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)
        // cl_container is passed only as the parent for layout parameters, with attachToRoot
        // false. If the fragment view is gone, the parent is null and the sheet is inflated
        // without parent layout params.
        val bsdView = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_bsd_contact_customer_service,
                view?.findViewById<ConstraintLayout>(R.id.cl_container),
                false
        )
        val headerView = bsdView.findViewById<RelativeLayout>(R.id.include_header_dialog)
        val closeView = headerView.findViewById<TextView>(R.id.tv_close_dialog)
        val dashView = headerView.findViewById<View>(R.id.view_dash)
        val contactUsView = bsdView.findViewById<LinearLayout>(R.id.ll_contact_customer_service)
        // This sheet hides the header's close text and shows the dash view instead. It is left
        // through one of its three buttons or by back navigation.
        closeView.visibility = View.GONE
        dashView.visibility = View.VISIBLE
        val tryAgainButton = bsdView.findViewById<Button>(R.id.bt_try_again)
        val continueWithoutDeviceButton = bsdView.findViewById<Button>(R.id.bt_continue_without_device)
        // The lambdas capture this bottomSheetDialog so each handler can dismiss the sheet it
        // belongs to.
        contactUsView.setOnClickListener { this.onContactUsClick(bottomSheetDialog, it) }
        tryAgainButton.setOnClickListener { this.onTryAgainClick(bottomSheetDialog, it) }
        continueWithoutDeviceButton.setOnClickListener(this::onContinueWithoutDeviceClick)
        bottomSheetDialog.setContentView(bsdView)
        // A tap outside the sheet does not dismiss it.
        bottomSheetDialog.setCanceledOnTouchOutside(false)
        bottomSheetDialog.dismissWithAnimation = true
        bottomSheetDialog.show()
    }

    /**
     * Starts the contact screen first, then dismisses the sheet, so the sheet is gone when the
     * user returns.
     */
    private fun onContactUsClick(bottomSheetDialog: BottomSheetDialog, v: View) {
        val intent = Intent(requireActivity(), ContactUsActivity::class.java)
        startActivity(intent)
        bottomSheetDialog.dismiss()
    }

    private fun onTryAgainClick(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

    /**
     * prepareIntent on the host activity fills the VIN scan intent before launch. The intent is
     * started through the activity's installLauncher rather than this fragment, so the result
     * reaches the activity.
     */
    private fun onContinueWithoutDeviceClick(v: View?) {
        val nextIntent = Intent(requireActivity(), ScanVehicleVINActivity::class.java)
        val intent = installActivity.prepareIntent(nextIntent)
        installActivity.installLauncher.launch(intent)
    }

    /**
     * Information-only sheet; its header close text is the one control wired here.
     */
    private fun showIgnitionDialog() {
        val bottomSheetDialog = BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)
        val bsdView = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_bsd_how_ignition_works,
                view?.findViewById<ConstraintLayout>(R.id.cl_container),
                false
        )
        val includeHeader = bsdView.findViewById<RelativeLayout>(R.id.include_dialog_header)
        val txtClose = includeHeader.findViewById<TextView>(R.id.tv_close_dialog)
        txtClose.setOnClickListener { this.onIgnitionDialogClose(bottomSheetDialog, it) }
        bottomSheetDialog.setContentView(bsdView)
        bottomSheetDialog.setCanceledOnTouchOutside(false)
        bottomSheetDialog.dismissWithAnimation = true
        bottomSheetDialog.show()
    }

    private fun onIgnitionDialogClose(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

    /**
     * Both the header close text and the "go back" button only dismiss this sheet; neither
     * navigates.
     */
    private fun showObdPortDialog() {
        val bottomSheetDialog = BottomSheetDialog(requireActivity(), R.style.CustomBottomSheetDialog)
        val bsdView = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_bsd_find_obd_port,
                view?.findViewById<ConstraintLayout>(R.id.cl_container),
                false
        )
        val headerView = bsdView.findViewById<RelativeLayout>(R.id.include_dialog_header)
        val closeView = headerView.findViewById<TextView>(R.id.tv_close_dialog)
        val goBackView = bsdView.findViewById<Button>(R.id.bt_go_back)
        closeView.setOnClickListener { this.onObdDialogClose(bottomSheetDialog, it) }
        goBackView.setOnClickListener { this.onObdGoBackClick(bottomSheetDialog, it) }
        bottomSheetDialog.setContentView(bsdView)
        bottomSheetDialog.setCanceledOnTouchOutside(false)
        bottomSheetDialog.dismissWithAnimation = true
        bottomSheetDialog.show()
    }

    private fun onObdDialogClose(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

    private fun onObdGoBackClick(bottomSheetDialog: BottomSheetDialog, v: View) {
        bottomSheetDialog.dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
