/*
 * Shows the screen reached once an EasyDiag device is associated: it displays the serial number
 * and may check for a firmware update. On view creation it hides the activity's installation
 * header and log link. If the host activity holds a firmware version or connection message, it
 * shows the progress dialog, asks EasyDiagConnectionService whether an update is needed, and
 * clears both values. Two broadcast receivers are registered in onResume and removed in onPause.
 * They turn the service's "need update" and "execute failed" broadcasts into confirmation dialogs.
 * Those dialogs lead to FirmwareUpdateFragment or to a rescue of a failed update.
 */
package com.octo.mbcd.consumer.ui.fragment.easy_diag

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import com.octo.mbcd.consumer.ui.activity.InstallEasyDiagDeviceActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.diagnostic.FirmwareUpdateFragment
import app.fragment.DiagnosticLogFragment
import app.datetime.ConfirmDialog
import app.datetime.IntentKeys

class EasyDiagAssociatedFragment : BaseFragment() {
    /**
     * Set in onViewCreated. Readable from outside so InstallFirmwareUpdateListener can reach
     * containerId. It is dereferenced with !! there, so that listener must only run after the view
     * was created.
     */
    var installActivity: InstallEasyDiagDeviceActivity? = null
        private set
    /**
     * True between registerReceivers and unregisterReceivers. onPause checks it so it only
     * unregisters what onResume registered.
     */
    private var receiversRegistered = false
    /**
     * One instance of each receiver lives as long as the fragment and is registered again on every
     * resume.
     */
    private val firmwareUpdateReceiver = FirmwareUpdateReceiver()
    private val executeFailedReceiver = ExecuteFailedReceiver()

    private inner class FirmwareUpdateReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The progress dialog shown in onViewCreated is dismissed on any broadcast. This
            // happens whether or not an update is needed.
            progressDialog?.dismiss()
            // If the flag is missing it defaults to false, so no dialog appears and only the
            // progress dialog is closed.
            if (intent?.getBooleanExtra("EASY_DIAG_NEED_UPDATE", false)!! && context != null) {
                val confirmDialogBuilder = ConfirmDialog.Builder(requireActivity())
                val title = getString(R.string.firmware_update_title)
                val message = getString(R.string.firmware_update_message)
                val okText = getString(R.string.install)
                confirmDialogBuilder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(okText, InstallFirmwareUpdateListener(this@EasyDiagAssociatedFragment))
                    .setNegativeButton(getString(R.string.cancel), CancelUpdateListener())
                    .build()
                    .show()
            }
        }
    }

    /**
     * Reacts only to the value "FirmwareUpdate.LastUpdateFailed"; any other failure string is
     * ignored.
     */
    private inner class ExecuteFailedReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.getStringExtra("EASY_DIAG_EXECUTE_FAILED") != null) {
                val executeFailed = intent.getStringExtra("EASY_DIAG_EXECUTE_FAILED")
                if (executeFailed == "FirmwareUpdate.LastUpdateFailed") {
                    val failedOnLastUpdateMsg = getString(R.string.FirmwareUpdate_LastUpdateFailed)
                    val confirmDialogBuilder = ConfirmDialog.Builder(requireActivity())
                    confirmDialogBuilder
                        .setTitle(getString(R.string.error))
                        .setMessage(failedOnLastUpdateMsg)
                        .setPositiveButton(getString(R.string.try_again_now), TryAgainNowListener(context))
                        .setNegativeButton(getString(R.string.try_again_later), TryLaterListener(context))
                        .build()
                        .show()
                }
            }
        }
    }

    /**
     * A nested, non-inner class that holds the fragment explicitly. It pauses background reading
     * on the service before opening the firmware update screen in the activity's container.
     */
    private class InstallFirmwareUpdateListener(private val fragment: EasyDiagAssociatedFragment): ConfirmDialog.PositiveListener {
        override fun onClick(dialog: AlertDialog) {
            super.onClick(dialog)
            EasyDiagConnectionService.delayReadBackground(fragment.requireContext())
            fragment.baseActivity.replaceFragment(
                fragment.installActivity!!.containerId, FirmwareUpdateFragment().apply {
                    arguments = bundleOf(
                            BaseFragment.liteModeKey to true,
                            FirmwareUpdateFragment.backRepeatKey to 2
                    )
                }, true)
        }
    }

    /**
     * Declares no members, so cancelling relies on DialogListener's default behaviour and starts
     * nothing.
     */
    private class CancelUpdateListener: ConfirmDialog.DialogListener

    /**
     * This listener and TryLaterListener differ only in the flag passed to
     * startRescueFailedUpdate: true here, false for "later". Both pass along the receiver's
     * nullable context.
     */
    private class TryAgainNowListener(private val context: Context?): ConfirmDialog.PositiveListener {
        override fun onClick(dialog: AlertDialog) {
            super.onClick(dialog)
            // Try again firmware update pressed
            EasyDiagConnectionService.startRescueFailedUpdate(context, true)
        }
    }

    private class TryLaterListener(private val context: Context?): ConfirmDialog.DialogListener {
        override fun onClick(dialog: AlertDialog) {
            super.onClick(dialog)
            // Try again later pressed
            EasyDiagConnectionService.startRescueFailedUpdate(context, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  {
        return inflater.inflate(R.layout.fragment_diag_associated, container, false)
    }

    /**
     * The serial number text is built by joining a localized label with the raw value.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        installActivity = requireActivity() as InstallEasyDiagDeviceActivity
        installActivity!!.findViewById<View>(R.id.ll_device_install).visibility = View.GONE
        installActivity!!.findViewById<View>(R.id.tv_view_log).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.tv_serial_number).text =
                "${getString(R.string.serial_number_colon)} ${installActivity?.serialNumber}"
        requireView().findViewById<Button>(R.id.bt_user_manual).setOnClickListener(this::onInstallDoneClick)

        // Either value alone triggers the check. For example, firmwareVersion "" with a non-blank
        // connectionMessage still calls checkUpdateNeeded. The answer comes back through
        // FirmwareUpdateReceiver.
        val firmwareVersion = installActivity?.firmwareVersion ?: ""
        val connectionMessage = installActivity?.connectionMessage ?: ""
        if (!firmwareVersion.isBlank() || !connectionMessage.isBlank()) {
            progressDialog?.show()
            EasyDiagConnectionService.checkUpdateNeeded(context, firmwareVersion, connectionMessage)
            // Both values are cleared after use, so recreating this view does not repeat the check
            // or show the progress dialog again.
            installActivity?.firmwareVersion = ""
            installActivity?.connectionMessage = ""
        }
    }

    /**
     * With a device connected, moves forward to InstallationDoneFragment; without one, goes back
     * through the activity.
     */
    private fun onInstallDoneClick(v: View) {
        if (EasyDiagConnectionService.isDeviceConnected()) {
            installActivity!!.replaceFragment(installActivity!!.containerId, InstallationDoneFragment(), true)
        } else {
            installActivity?.onBackPressed()
        }
    }

    /**
     * Receivers listen only while the fragment is resumed, so broadcasts sent while it is paused
     * get no dialog.
     */
    override fun onResume() {
        super.onResume()

        registerReceivers()
    }

    override fun onPause() {
        super.onPause()

        if (receiversRegistered) {
            unregisterReceivers()
        }

        // Sets the help button's visibility and click handler from sessionStore.isLogEnabled each
        // time the fragment pauses.
        if (sessionStore.isLogEnabled) {
            requireView().findViewById<Button>(R.id.bt_help).apply {
                visibility = View.VISIBLE
                setOnClickListener(this@EasyDiagAssociatedFragment::onHelpClick)
            }
        } else {
            requireView().findViewById<Button>(R.id.bt_help).visibility = View.GONE
        }
    }

    private fun onHelpClick(v: View) {
        DiagnosticLogFragment().showFragment(parentFragmentManager)
    }

    /**
     * The action strings used here are the same strings the receivers read as extra keys. On API
     * 33 and above, RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. Below that, only
     * senders holding IntentKeys.RECEIVER_PERMISSION are delivered.
     */
    private fun registerReceivers() {
        val easyDiagNeedUpdateFilter = IntentFilter("EASY_DIAG_NEED_UPDATE")
        // With no attached activity, nothing is registered, but the flag is still set to true
        // below.
        activity?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.registerReceiver(firmwareUpdateReceiver, easyDiagNeedUpdateFilter, Context.RECEIVER_NOT_EXPORTED)
            } else it.registerReceiver(firmwareUpdateReceiver, easyDiagNeedUpdateFilter, IntentKeys.RECEIVER_PERMISSION, null)
        }
        val executeFailedFilter = IntentFilter("EASY_DIAG_EXECUTE_FAILED")
        activity?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.registerReceiver(executeFailedReceiver, executeFailedFilter, Context.RECEIVER_NOT_EXPORTED)
            } else it.registerReceiver(executeFailedReceiver, executeFailedFilter, IntentKeys.RECEIVER_PERMISSION, null)
        }
        receiversRegistered = true
    }

    private fun unregisterReceivers() {
        // Any exception from unregistering, such as a receiver that was never registered, is
        // printed and swallowed. The flag is reset either way.
        try {
            activity?.unregisterReceiver(firmwareUpdateReceiver)
            activity?.unregisterReceiver(executeFailedReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        receiversRegistered = false
    }

    override fun isOverlayToolbar(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
