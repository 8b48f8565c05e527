/*
 * Disconnects the diagnostic device when the user declines the dialog, after the inherited decline
 * handling has run; only the decline path is overridden here.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import android.app.AlertDialog
import android.content.Context
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import app.datetime.ConfirmDialog

class DisconnectOnDecline(private val context: Context) : ConfirmDialog.DialogListener {
    override fun onDecline(dialog: AlertDialog) {
        super.onDecline(dialog)
        EasyDiagConnectionService.disconnect(context)
    }
}
