/*
 * Keeps the diagnostic device connected when the user confirms the dialog, after the inherited
 * confirm handling has run.
 */
package com.octo.mbcd.consumer.ui.fragment.diagnostic

import android.app.AlertDialog
import android.content.Context
import com.octo.mbcd.consumer.core.ble_easydiag_device.EasyDiagConnectionService
import app.datetime.ConfirmDialog

class ConnectOnConfirm(private val context: Context) : ConfirmDialog.PositiveListener {
    override fun onConfirm(dialog: AlertDialog) {
        super.onConfirm(dialog)
        EasyDiagConnectionService.keepDeviceConnection(context)
    }
}
