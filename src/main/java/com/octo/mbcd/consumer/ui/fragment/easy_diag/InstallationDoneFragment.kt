/*
 * Shows the success screen of the device installation flow inside InstallEasyDiagDeviceActivity
 * and hands off to the vehicle VIN scan. When the view is created it switches the activity's root
 * background, hides the header and curve views, sets the result message and the Next button.
 * isBackEnabled and the Next handler both make the header and curve visible again. The debug log
 * button appears only when sessionStore.isLogEnabled is set. The host must be
 * InstallEasyDiagDeviceActivity, because the unchecked casts throw ClassCastException otherwise.
 */
package com.octo.mbcd.consumer.ui.fragment.easy_diag

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.attrs.ResourceIds
import app.fragment.DiagnosticLogFragment
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.ui.activity.InstallEasyDiagDeviceActivity
import com.octo.mbcd.consumer.ui.activity.ScanVehicleVINActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment

/**
 * The Installation device done Fragment class.
 */
class InstallationDoneFragment : BaseFragment() {

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_process_success, container, false)
    }

    public override fun isOverlayToolbar(): Boolean = false

    /**
     * Undoes what onViewCreated changed (white background, header and curve visible) before the
     * base class decides about back navigation. The safe cast on the first line would skip quietly
     * for another host, but the two casts after it would still throw.
     */
    override fun isBackEnabled(): Boolean {
        (requireActivity() as? InstallEasyDiagDeviceActivity)?.setRootBackground(R.color.white)
        (requireActivity() as InstallEasyDiagDeviceActivity).findViewById<View>(ResourceIds.header)
            .visibility = View.VISIBLE
        (requireActivity() as InstallEasyDiagDeviceActivity).findViewById<View>(ResourceIds.curve)
            .visibility = View.VISIBLE
        return super.isBackEnabled()
    }

    public override fun onDestroyView() {
        super.onDestroyView()
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity() as? InstallEasyDiagDeviceActivity)?.setRootBackground(R.color.color_splash_bg)
        (requireActivity() as InstallEasyDiagDeviceActivity).findViewById<View>(ResourceIds.header)
            .visibility = View.GONE
        (requireActivity() as InstallEasyDiagDeviceActivity).findViewById<View>(ResourceIds.curve)
            .visibility = View.GONE
        requireView().findViewById<TextView>(ResourceIds.tvResultMessage).text = getString(R.string.diagnostic_device_result)
        requireView().findViewById<Button>(ResourceIds.btnAction).text =
            getString(R.string.next)
        // The listener hands this fragment to a companion helper, which reaches the activity only
        // through the fragment.
        requireView().findViewById<Button>(ResourceIds.btnAction).setOnClickListener { v: View -> onNextClick(this, v) }
        if (sessionStore.isLogEnabled) {
            requireView().findViewById<Button>(ResourceIds.btnOpenDialog).visibility = View.VISIBLE
            requireView().findViewById<Button>(ResourceIds.btnOpenDialog).setOnClickListener { v: View -> openDialog(this, v) }
        } else {
            requireView().findViewById<Button>(ResourceIds.btnOpenDialog).visibility = View.GONE
        }
    }

    companion object {
        /**
         * Builds an intent for ScanVehicleVINActivity, lets the activity add its install extras,
         * and launches it through the activity's installLauncher. It then records the screen and
         * shows the header and curve again.
         */
        private fun onNextClick(fragment: InstallationDoneFragment, v: View) {
            val intent = (fragment.requireActivity() as InstallEasyDiagDeviceActivity)
                .putInstallExtras(Intent(fragment.requireActivity(), ScanVehicleVINActivity::class.java))
            (fragment.requireActivity() as InstallEasyDiagDeviceActivity).installLauncher.launch(intent)
            fragment.baseActivity.trackScreen(InstallationDoneFragment::class.java.simpleName)
            (fragment.requireActivity() as InstallEasyDiagDeviceActivity).findViewById<View>(ResourceIds.header)
                .visibility = View.VISIBLE
            (fragment.requireActivity() as InstallEasyDiagDeviceActivity).findViewById<View>(ResourceIds.curve)
                .visibility = View.VISIBLE
        }

        /**
         * Shows DiagnosticLogFragment as a modal on the parent fragment manager.
         */
        private fun openDialog(fragment: InstallationDoneFragment, v: View) {
            val dialog = DiagnosticLogFragment()
            dialog.showModal(fragment.parentFragmentManager)
        }
    }
}
