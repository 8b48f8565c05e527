/*
 * Disconnects the diagnostic device through the connection service when the user confirms the
 * dialog.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import android.app.AlertDialog
import android.content.Context
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import app.datetime.ConfirmDialog

class DisconnectOnConfirm(private val context: Context) : ConfirmDialog.DialogListener {
    /**
     * The disconnect runs when the dialog is confirmed.
     */
    override fun onConfirm(dialog: AlertDialog) {
        // The inherited confirm handling runs first, and only then is the service told to
        // disconnect.
        super.onConfirm(dialog)
        EasyDiagConnectionService.disconnect(context)
    }
}
