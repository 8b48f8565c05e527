/*
 * Asks for an e-mail address in a modal and passes it to a callback supplied by the caller when
 * the send button is clicked. onViewCreated adds a text watcher that checks the address again on
 * every change, plus a click listener that hands the current text to the callback.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import app.attrs.ResourceIds
import app.datetime.ErrorHelper
import app.ui.CalendarHelper
import com.google.android.material.textfield.TextInputLayout
import com.octo.mbcd.consumer.R

class SendInviteDialog : BaseModalFragment(false) {
    /**
     * Until setOnSubmitListener is called, submitting does nothing.
     */
    private var onSubmitListener : (String) -> Unit = NoOpEmailListener()
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The send button is enabled only while the entered e-mail is valid.
        requireView().findViewById<TextInputLayout>(R.id.email_tl)?.editText?.let {
            CalendarHelper.addTextChangedListener(it) { _: String, _: EditText ->
                requireView().findViewById<Button>(R.id.send_btn).isEnabled = ErrorHelper.isValidEmail(CalendarHelper.getText(requireView().findViewById<TextInputLayout>(R.id.email_tl)))
            }
        }
        requireView().findViewById<Button>(R.id.send_btn).setOnClickListener {
            submitEmail(it)
        }

    }

    private fun submitEmail(it: View) {
        // The callback receives the current text of the field; this method does not dismiss the
        // dialog.
        onSubmitListener(CalendarHelper.getText(requireView().findViewById<TextInputLayout>(R.id.email_tl)));
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.send_invite_dialog, container, false);

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The callback is read at click time, so setting it after the view exists still takes effect.
     */
    fun setOnSubmitListener(onSubmitListener: (String) -> Unit) {
        this.onSubmitListener = onSubmitListener
    }
}
