/*
 * Opens the firmware update screen on confirmation by asking the hosting MainActivity to show a
 * new FirmwareUpdateFragment whose flag argument is false.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import android.app.AlertDialog
import androidx.core.os.bundleOf
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import app.datetime.ConfirmDialog

class OpenFirmwareUpdateOnConfirm(private val fragment: DiagnosticScanFragment) : ConfirmDialog.PositiveListener {
    override fun onConfirm(dialog: AlertDialog) {
        super.onConfirm(dialog)
        // When the host is not a MainActivity, or the fragment has no activity, it returns
        // silently and nothing is shown.
        val activity = fragment.activity as? MainActivity ?: return
        // This local shadows the constructor's fragment, so the activity has to be read before
        // this line.
        val fragment = FirmwareUpdateFragment()
        fragment.setArguments(
            bundleOf(BaseFragment.flagArgumentKey to false)
        )
        activity.showFragment(fragment, true)
    }
}
