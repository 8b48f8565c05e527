/*
 * Checks the e-mail as it is typed and sends a password-reset request for it. onViewCreated builds
 * the LoginViewModel and wires up the field. The field's watcher keeps the send button enabled
 * only for a valid address. A click goes to onSendClick, which shows the progress dialog and
 * observes the request's result. Success passes the address to LoginActivity, and failure shows an
 * error dialog.
 */
package com.octo.mbcd.consumer.ui.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import app.datetime.ErrorHelper
import app.datetime.UiUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.ResetPasswordRequest
import com.octo.mbcd.consumer.ui.activity.LoginActivity
import viewmodel.LoginViewModel

/**
 * Asks for the account's e-mail and sends the password-reset request (Account/SendPasswordResetEmail);
 * on success LoginActivity shows the "check your inbox" screen.
 */
class ForgotPasswordFragment(private val email: String? = null) : BaseFragment() {

    /**
     * Created in onViewCreated and null before that, so the safe call in onSendClick sends nothing
     * without it.
     */
    private var loginViewModel: LoginViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_forgot_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loginViewModel = LoginViewModel(ApiRepository(ApiService.create()), router, this)

        val emailEditText = view.findViewById<TextInputEditText>(R.id.et_email)
        val sendButton = view.findViewById<Button>(R.id.btn_send)
        // Runs after every edit. The button's state follows the trimmed text, so trailing spaces
        // don't count against the address.
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val valid = ErrorHelper.isValidEmail(s.toString().trim())
                sendButton.isEnabled = valid
                // An empty field shows no error, only the disabled button; the message appears
                // once something invalid is typed.
                view.findViewById<TextInputLayout>(R.id.til_email).error =
                    if (valid || s.isNullOrBlank()) null else getString(R.string.invalid_email)
            }
        })
        // Set after the watcher is attached, so a prefilled address already enables the button or
        // shows its error.
        email?.let { emailEditText.setText(it) }

        sendButton.setOnClickListener { onSendClick(emailEditText.text.toString().trim()) }
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            popFragmentByTag(ForgotPasswordFragment::class.java.simpleName)
        }
    }

    private fun onSendClick(address: String) {
        UiUtils.hideKeyboard(requireActivity(), requireView())
        progressDialog?.show()
        // Observed with the view's lifecycle, so a result that arrives after the view is gone is
        // not delivered. The dialog is dismissed on both outcomes.
        loginViewModel?.onPasswordReset(ResetPasswordRequest(address))?.observe(viewLifecycleOwner) { response ->
            progressDialog?.dismiss()
            if (response.isSuccess) {
                (activity as? LoginActivity)?.showResetSuccess(address)
            } else {
                showErrorDialog(getString(R.string.reset_password_failed))
            }
        }
    }

    /**
     * Errors reported through BaseFragment also close the progress dialog that onSendClick opened.
     */
    override fun showError(message: String) {
        super.showError(message)
        progressDialog?.dismiss()
    }

    override fun isOverlayToolbar(): Boolean = false
}
