package app.datetime

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Dialog fragment base: fullScreen stretches the window over the whole screen, cancelable lets
 * back close it, closeOnTouchOutside lets a touch outside the window close it.
 */
abstract class BaseDialogFragment(
    private val fullScreen: Boolean = false,
    private val cancelable: Boolean = true,
    private val closeOnTouchOutside: Boolean = false
) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = cancelable
    }

    override fun onStart() {
        super.onStart()
        // Touch-outside closing also needs cancelable, so a dialog that back cannot close is never
        // closed by an outside touch either.
        dialog?.setCanceledOnTouchOutside(cancelable && closeOnTouchOutside)
        if (fullScreen) {
            // Done in onStart, once the dialog and its window exist.
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }
}
