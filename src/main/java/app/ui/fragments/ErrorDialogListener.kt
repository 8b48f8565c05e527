/*
 * Positive-button handler for error dialogs: after the default click handling, it logs out through
 * the fragment's activity when the message equals the invalid-token string.
 */
package app.ui.fragments

import android.app.AlertDialog
import app.datetime.ConfirmDialog

class ErrorDialogListener(val message: String, val fragment: BaseModalFragment) : ConfirmDialog.DialogListener {
    override fun onClick(dialog: AlertDialog) {
        super.onClick(dialog)
        if(message == fragment.getString(com.octo.mbcd.consumer.R.string.invalid_token)) {
            fragment.getBaseActivity().logout()
        }

    }
}
