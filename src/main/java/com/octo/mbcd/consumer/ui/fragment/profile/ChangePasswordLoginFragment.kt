/*
 * Drives the screen where a user sets a new password after a login that asks for one, and sends
 * the change request. The two password fields feed text watchers that turn five rule labels on or
 * off. The submit button's enabled state is then worked out from the fields and from those labels'
 * isEnabled flags, so the labels also hold the validation result. On submit, the request may first
 * wait for an access token fetched on a background thread, and the response is handled by
 * companion helpers. Those helpers either hand the new password to LoginActivity or show an error
 * dialog.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import com.google.android.material.textfield.TextInputEditText
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.ChangePasswordRequest
import com.octo.mbcd.consumer.model.ChangePasswordResponse
import com.octo.mbcd.consumer.ui.activity.LoginActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import app.attrs.AuthConfig
import app.datetime.ConfirmDialog
import app.datetime.ErrorHelper
import app.datetime.UiUtils
import viewmodel.ChangePasswordViewModel
import viewmodel.LoginViewModel
import viewmodel.ProfileViewModel

/**
 * Shown after a login that needs a new password. The current password arrives as a constructor
 * argument and is sent as oldPassword, so the user never retypes it here. The constructor keeps
 * its arguments in the arguments bundle, so the screen can be rebuilt after a rotation or a
 * process restore.
 */
class ChangePasswordLoginFragment() : BaseFragment(), LoginActivity.BackPressListener {
    /**
     * Keeps the values in the arguments bundle rather than in fields, so the getters below can
     * read them again whenever the fragment is recreated.
     */
    constructor(email: String, password: String, loginAfter: Boolean) : this() {
        arguments = bundleOf("email" to email, "password" to password, "loginAfter" to loginAfter)
    }

    /**
     * Read from the bundle on each access. If the fragment was made with the no-argument
     * constructor and never given arguments, requireArguments throws.
     */
    val email: String get() = requireArguments().getString("email")!!
    private val password: String get() = requireArguments().getString("password")!!
    private val loginAfter: Boolean get() = requireArguments().getBoolean("loginAfter")
    private val tag = ChangePasswordLoginFragment::class.java.simpleName
    private var authViewModel: LoginViewModel? = null
    private var profileViewModel: ProfileViewModel? = null
    var changePasswordViewModel: ChangePasswordViewModel? = null

    /**
     * Despite its name, this leaves the screen: it pops the fragment registered under this class's
     * simple name and hides LoginActivity's content. Both the toolbar back button and system back
     * end here.
     */
    private fun setupToolbar() {
        popFragmentByTag(this::class.java.simpleName)
        (requireActivity() as LoginActivity).setContentVisible(false)
    }

    /**
     * When loginAfter is true the callback runs later on the UI thread, after a token is fetched
     * off the main thread and saved. Otherwise it runs at once on the calling thread. The token
     * path posts through fragment.activity, so if the fragment is detached by then, the callback
     * is dropped.
     */
    private fun invokeCallbackAsync(callback: () -> Unit) {
        if (loginAfter) {
            Thread { fetchTokenAndRun(this, callback) }.start()
        } else {
            callback.invoke()
        }
    }

    /**
     * Rule labels must be updated before isValid reads their isEnabled flags. Both fields are
     * trimmed before comparing, so " Ab1! " and "Ab1!" count as matching.
     */
    private fun updateSubmitButtonState() {
        val view = requireView()

        val password = view.findViewById<TextInputEditText>(R.id.et_password).text!!.trim().toString()
        setRuleEnabled(ErrorHelper.hasUpperCase(password), view.findViewById(R.id.changePasswordRecommandationUpperCase))
        setRuleEnabled(ErrorHelper.hasLowerCase(password), view.findViewById(R.id.changePasswordRecommandationLowerCase))
        setRuleEnabled(ErrorHelper.hasSymbol(password), view.findViewById(R.id.changePasswordRecommandationSymbol))
        setRuleEnabled(ErrorHelper.hasDigit(password), view.findViewById(R.id.changePasswordRecommandationDigit))
        setRuleEnabled(ErrorHelper.hasMinLength(password), view.findViewById(R.id.changePasswordRecommandationSixChars))

        val rePassword = view.findViewById<TextInputEditText>(R.id.et_re_password).text!!.trim().toString()

        val isValid = !TextUtils.isEmpty(password) &&
                !TextUtils.isEmpty(rePassword) &&
                password == rePassword &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationSixChars).isEnabled &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationUpperCase).isEnabled &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationLowerCase).isEnabled &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationSymbol).isEnabled &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationDigit).isEnabled

        view.findViewById<Button>(R.id.submitButton).isEnabled = isValid
    }

    private fun bindPasswordWatchers() {
        requireView().findViewById<TextInputEditText>(R.id.et_password).addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                refreshSubmitButton(this@ChangePasswordLoginFragment)
            }
        })

        // This watcher relies on the rule labels as the password watcher last left them.
        requireView().findViewById<TextInputEditText>(R.id.et_re_password).addTextChangedListener(object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                // Only the submit button is refreshed here, the password rules are left unchanged
                val view = requireView()
                val password = view.findViewById<TextInputEditText>(R.id.et_password).text!!.trim().toString()
                val rePassword = view.findViewById<TextInputEditText>(R.id.et_re_password).text!!.trim().toString()

                view.findViewById<Button>(R.id.submitButton).isEnabled = !TextUtils.isEmpty(password) &&
                        !TextUtils.isEmpty(rePassword) &&
                        password == rePassword &&
                        view.findViewById<TextView>(R.id.changePasswordRecommandationSixChars).isEnabled &&
                        view.findViewById<TextView>(R.id.changePasswordRecommandationUpperCase).isEnabled &&
                        view.findViewById<TextView>(R.id.changePasswordRecommandationLowerCase).isEnabled &&
                        view.findViewById<TextView>(R.id.changePasswordRecommandationSymbol).isEnabled &&
                        view.findViewById<TextView>(R.id.changePasswordRecommandationDigit).isEnabled
            }
        })
    }

    /**
     * Sets the first button state from the rule labels as inflated or restored, because
     * setRuleEnabled has not run yet. It then opens the keyboard on the password field and wires
     * the submit and back buttons.
     */
    private fun setupViews() {
        val view = requireView()
        val password = view.findViewById<TextInputEditText>(R.id.et_password).text!!.trim().toString()
        val rePassword = view.findViewById<TextInputEditText>(R.id.et_re_password).text!!.trim().toString()

        view.findViewById<Button>(R.id.submitButton).isEnabled = !TextUtils.isEmpty(password) &&
                !TextUtils.isEmpty(rePassword) &&
                password == rePassword &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationSixChars).isEnabled &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationUpperCase).isEnabled &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationLowerCase).isEnabled &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationSymbol).isEnabled &&
                view.findViewById<TextView>(R.id.changePasswordRecommandationDigit).isEnabled

        val activity = requireActivity()
        val editText = requireView().findViewById<TextInputEditText>(R.id.et_password)
        UiUtils.showKeyboard(activity, editText)

        requireView().findViewById<View>(R.id.toolbar).findViewById<TextView>(R.id.toolbarText).text = getString(R.string.registration)
        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener { onSubmitClicked() }
        requireView().findViewById<View>(R.id.toolbar).findViewById<ImageView>(R.id.backButton).setOnClickListener {
            onBackClicked()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val apiService = ApiService.Factory

        // Each view model gets its own ApiRepository backed by a new service from
        // ApiService.Factory.
        authViewModel = LoginViewModel(ApiRepository(apiService.create()), router, this)
        profileViewModel = ProfileViewModel(ApiRepository(apiService.create()), router, this)
        changePasswordViewModel = ChangePasswordViewModel(ApiRepository(apiService.create()), router, this)

        // The initial state is set before the watchers are attached.
        setupViews()
        bindPasswordWatchers()

        (requireActivity() as LoginActivity).setBackPressListener(this)
    }

    override fun onBackRequested() {
        setupToolbar()
    }

    private fun onSubmitClicked() {
        val activity = requireActivity()
        val layout = requireView().findViewById<CoordinatorLayout>(R.id.cl_root_view)
        UiUtils.hideKeyboard(activity, layout)

        // Only the first field is read, because the button can only be enabled when both trimmed
        // fields are equal.
        val s = requireView().findViewById<TextInputEditText>(R.id.et_password).text!!.trim().toString()

        // login and token both take the email. password is the value passed to the constructor,
        // and newPassword is the typed text.
        val changePasswordRequest = ChangePasswordRequest(
            token = email,
            login = email,
            password = password,
            newPassword = s,
        )

        // Shown before the possible token wait. It is dismissed in onChangePasswordResponse.
        getProgressDialog(this)!!.show()
        invokeCallbackAsync {
            // The view may be gone when the token arrives; nothing is sent then.
            val owner = viewLifecycleOwnerLiveData.value ?: return@invokeCallbackAsync
            changePasswordViewModel?.changePassword(changePasswordRequest, false)?.observe(owner) {
                onChangePasswordResponse(this, s, it)
            }
        }
    }

    /**
     * Gives empty TextWatcher methods so the watchers above override only afterTextChanged.
     */
    abstract class TextWatcherAdapter : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_change_password_login, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    /**
     * Stores a rule's pass or fail as the label's enabled state, which the submit checks read back
     * later.
     */
    private fun setRuleEnabled(isValid: Boolean, view: TextView?) {
        view!!.isEnabled = isValid
    }

    /**
     * These helpers take the fragment explicitly. Being nested in the class, they can still reach
     * its private members.
     */
    companion object {
        private fun refreshSubmitButton(fragment: ChangePasswordLoginFragment) {
            fragment.updateSubmitButtonState()
        }

        private fun getProgressDialog(fragment: ChangePasswordLoginFragment): ConfirmDialog? {
            return fragment.progressDialog
        }

        private fun fetchTokenAndRun(fragment: ChangePasswordLoginFragment, callback: () -> Unit) {
            val token = AuthConfig.fetchAccessToken()

            val activity = fragment.activity
            activity?.runOnUiThread {
                runWithToken(fragment, token, callback)
            }
        }

        /**
         * The token is saved to sessionStore before the callback sends the change-password
         * request.
         */
        private fun runWithToken(fragment: ChangePasswordLoginFragment, token: String, callback: () -> Unit) {
            fragment.sessionStore.saveToken(token, true)
            callback.invoke()
        }

        /**
         * On success, the email and the new password go to LoginActivity.resetPasswordAndLogin; if
         * the host is not a LoginActivity, nothing happens. On failure, an error dialog is shown.
         */
        private fun onChangePasswordResponse(fragment: ChangePasswordLoginFragment, changePasswordString: String, response: ChangePasswordResponse) {
            getProgressDialog(fragment)!!.dismiss()
            if (response.success) {
                (fragment.activity as? LoginActivity)?.resetPasswordAndLogin(fragment.email, changePasswordString)
            } else {
                val builder = ConfirmDialog.Builder(fragment.requireContext())
                    .setTitle(fragment.getString(R.string.error))
                    .setMessage(
                        fragment.getString(when {
                            // passwordAlreadyUsed is checked first, so if both flags are set, the
                            // already-used message wins. With neither flag set, the generic API
                            // error text is used.
                            response.passwordAlreadyUsed -> R.string.password_already_used
                            response.passwordWrong -> R.string.wrong_password_alert
                            else -> R.string.error_api
                        })
                    )
                    .setDetail(response.fullError)
                // The listener object overrides nothing, so tapping OK just closes the dialog.
                builder.setPositiveButton(fragment.getString(R.string.ok), object : ConfirmDialog.OnButtonClickListener {}).build().show()
            }
        }
    }

    private fun onBackClicked() {
        setupToolbar()
    }
}
