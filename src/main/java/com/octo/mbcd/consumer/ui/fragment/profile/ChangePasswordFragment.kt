/*
 * Screen where a signed-in user changes their password. As the new password is typed, a text
 * watcher updates five rule chips and sets whether the submit button is enabled. Submitting
 * validates three fields plus the session email, then observes the view model's changePassword
 * result. On success, a background thread signs in with the new password and gets a fresh token;
 * the UI thread then stores the tokens and the encrypted password, updates the saved account and
 * shows a success screen. onViewCreated must run first, because it builds the view models, the
 * chip adapter and loginResponse that the other methods rely on.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import app.adapters.PasswordRuleChipAdapter
import app.attrs.AuthConfig
import app.attrs.ResourceIds
import app.datetime.ConfirmDialog
import app.datetime.IntentKeys
import app.datetime.TextFormatter
import app.datetime.UiUtils
import app.ui.addTextWatcher
import app.ui.getTextValue
import viewmodel.ChangePasswordViewModel
import viewmodel.LoginViewModel

import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.material.textfield.TextInputLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.ChangePasswordRequest
import com.octo.mbcd.consumer.model.ChangePasswordResponse
import com.octo.mbcd.consumer.model.ChipModel
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.fragment.SuccessFragment
import com.octo.mbcd.consumer.ui.view.ModalToolbar

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import kotlinx.coroutines.Dispatchers

class ChangePasswordFragment : BaseFragment() {
    /**
     * Runs on every text change of the new-password field and recomputes all five rules from the
     * full text, so deleting characters can turn a rule off again. Example: "abc1" gives eight
     * false, uppercase false because it equals its lowercase form, symbol false, lowercase true
     * and number true. The button state always follows the adapter's areAllActive after the five
     * updates.
     */
    private val passwordWatcher: (String, EditText) -> Unit = { content, _ ->
        chipAdapter?.setRuleActive(
            PasswordRuleChipAdapter.KEY_EIGHT_CHARACTERS,
            content.length >= 8
        )
        // Lowercasing only changes the text when it holds an uppercase letter
        chipAdapter?.setRuleActive(
            PasswordRuleChipAdapter.KEY_UPPERCASE,
            content != content.lowercase()
        )
        chipAdapter?.setRuleActive(
            PasswordRuleChipAdapter.KEY_SYMBOL,
            content.contains("""[!"#$%&'()*+,-./:;\\<=>?@\[\]^_`{|}~]""".toRegex())
        )
        // Uppercasing only changes the text when it holds a lowercase letter
        chipAdapter?.setRuleActive(
            PasswordRuleChipAdapter.KEY_LOWERCASE,
            content != content.uppercase()
        )
        chipAdapter?.setRuleActive(
            PasswordRuleChipAdapter.KEY_NUMBER,
            content.any { "0123456789/?!:;%".contains(it) }
        )
        chipAdapter?.let { adapter ->
            view?.findViewById<Button>(R.id.change_password_btn)?.isEnabled =
                adapter.areAllActive()
        }
    }

    /**
     * Log tag used by updateLoginData.
     */
    private val tag = ChangePasswordFragment::class.java.simpleName

    /**
     * Assigned in onViewCreated; onSubmitClick uses it with !!.
     */
    var changePasswordViewModel: ChangePasswordViewModel? = null

    /**
     * Filled in onViewCreated with one chip per rule key, in the same order as the watcher's
     * checks.
     */
    private var chips: MutableList<ChipModel>? = null

    /**
     * Null until onViewCreated creates it; while it is null, the watcher's safe calls skip every
     * rule update and the button change.
     */
    var chipAdapter: PasswordRuleChipAdapter? = null

    /**
     * Set by showSuccessScreen and read by onResume when this fragment comes back from the success
     * screen on the back stack.
     */
    private var passwordChanged = false

    /**
     * Copied from MainActivity; when it is null, a submit click does nothing, with no dialog at
     * all.
     */
    private var loginResponse: LoginResponse? = null

    /**
     * LoginViewModel used only by updateLoginData to write the local account and login records.
     */
    var accountStore: LoginViewModel? = null

    /**
     * Picks the message by priority: passwordAlreadyUsed wins over passwordWrong, and the generic
     * API error is used when neither flag is set. For example, both flags true shows the
     * already-used text. The raw fullError always goes in as the dialog detail.
     */
    private fun showChangePasswordError(changePasswordResponse: ChangePasswordResponse) {
        val builder = ConfirmDialog.Builder(requireContext()).setTitle(getString(R.string.error))
        val errorMsg = if (changePasswordResponse.passwordAlreadyUsed) {
            getString(R.string.password_already_used)
        } else {
            if (changePasswordResponse.passwordWrong) {
                getString(R.string.wrong_password_alert)
            } else {
                getString(R.string.error_api)
            }
        }
        builder.setMessage(errorMsg)
            .setDetail(changePasswordResponse.fullError)
            .setPositiveButton(
                getString(R.string.ok),
                object : ConfirmDialog.DialogListener {}
            )
            .build().show()
    }

    /**
     * Returns true only when every check passes. Otherwise it shows one dialog for the first
     * failing check, in the order email, old, new, retype, mismatch, same-as-old, and returns
     * false. Example: new "abc" and retype "abd" pass the emptiness checks and get the mismatch
     * dialog.
     */
    private fun validateInputs(
        email: String,
        oldPassword: String,
        newPassword: String,
        retypePassword: String
    ): Boolean {
        if (email.isNotEmpty() &&
            oldPassword.isNotEmpty() &&
            newPassword.isNotEmpty() &&
            retypePassword.isNotEmpty() &&
            newPassword == retypePassword && oldPassword != newPassword
        ) {
            return true
        }

        if (TextUtils.isEmpty(email)) {
            val dialog = UiUtils.UiHelper.createAlertDialog(
                requireActivity(),
                getString(R.string.please_input_email)
            )
            dialog.show()
        } else if (TextUtils.isEmpty(oldPassword)) {
            val dialog = UiUtils.UiHelper.createAlertDialog(
                requireActivity(),
                getString(R.string.please_input_password)
            )
            dialog.show()
        } else if (TextUtils.isEmpty(newPassword)) {
            val dialog = UiUtils.UiHelper.createAlertDialog(
                requireActivity(),
                getString(R.string.please_input_new_password)
            )
            dialog.show()
        } else if (TextUtils.isEmpty(retypePassword)) {
            val dialog = UiUtils.UiHelper.createAlertDialog(
                requireActivity(),
                getString(R.string.please_input_new_password_again)
            )
            dialog.show()
        } else if (newPassword != retypePassword) {
            val dialog = UiUtils.UiHelper.createAlertDialog(
                requireActivity(),
                getString(R.string.new_password_and_confirmation_not_matching)
            )
            dialog.show()
        } else if (oldPassword == newPassword) {
            val dialog = UiUtils.UiHelper.createAlertDialog(
                requireActivity(),
                getString(R.string.old_and_new_password_same)
            )
            dialog.show()
        }
        return false
    }

    /**
     * The email comes from sessionStore, not from a field on screen; only the three password
     * fields are read from the view.
     */
    private fun onSubmitClick(v: View, context: ChangePasswordFragment) {
        loginResponse?.let {
            val email = sessionStore.decryptedEmail
            val encryptedEmail = sessionStore.email
            val userId = sessionStore.userId
            val oldPassword = getTextValue(requireView().findViewById(R.id.current_password_ll))
            val newPassword = getTextValue(requireView().findViewById(R.id.new_password_tl))
            val retypePassword = getTextValue(requireView().findViewById(R.id.re_new_password_tl))

            val isValidated =
                validateInputs(email, oldPassword, newPassword, retypePassword)
            if (isValidated) {
                // A missing or empty token stops the request before the progress dialog appears,
                // and the no-token alert is shown instead.
                val tokenId = sessionStore.getAccessToken()
                if (!TextUtils.isEmpty(tokenId)) {
                    // The progress dialog stays up until onPasswordChangeResponse fails or the UI
                    // block in createAccessToken runs.
                    progressDialog?.show()
                    // The observer is tied to viewLifecycleOwner, so emissions stop once the view
                    // is destroyed. The lambda passes in the non-null loginResponse captured by
                    // let as it.
                    changePasswordViewModel!!.changePassword(
                        ChangePasswordRequest(
                            tokenId!!,
                            email,
                            oldPassword,
                            newPassword
                        ),
                        true
                    ).observe(viewLifecycleOwner, Observer { response ->
                        onPasswordChangeResponse(
                            userId,
                            newPassword,
                            encryptedEmail,
                            it,
                            response
                        )
                    })
                } else {
                    val dialog = UiUtils.UiHelper.createAlertDialog(
                        requireActivity(),
                        getString(R.string.no_token_try_again)
                    )
                    dialog.show()
                }
            }
        }
    }

    /**
     * On success the token work runs on a new Thread, which keeps the authenticate and
     * exchangeIdToken calls off the main thread. On failure the progress dialog is dismissed here
     * before the error dialog is shown.
     */
    private fun onPasswordChangeResponse(
        userId: String,
        newPassword: String,
        encryptedEmail: String,
        loginResponse: LoginResponse,
        changePasswordResponse: ChangePasswordResponse
    ) {
        if (changePasswordResponse.success) {
            Thread {
                createAccessToken(
                    userId,
                    newPassword,
                    this@ChangePasswordFragment,
                    encryptedEmail,
                    changePasswordResponse,
                    loginResponse
                )
            }.start()
        } else {
            progressDialog?.dismiss()
            showChangePasswordError(changePasswordResponse)
        }
    }

    /**
     * Runs on a background thread. authenticate must come before exchangeIdToken because the
     * exchange takes its result.
     */
    private fun createAccessToken(
        userId: String,
        newPassword: String,
        context: ChangePasswordFragment,
        encryptedEmail: String,
        changePasswordResponse: ChangePasswordResponse,
        loginResponse: LoginResponse
    ) {
        val authResult = AuthConfig.authenticate(userId, newPassword)
        val tokenId = AuthConfig.exchangeIdToken(authResult)

        // All view and session updates are posted to the UI thread; if the fragment has no
        // activity by then, the whole block is skipped.
        activity?.runOnUiThread {
            progressDialog?.dismiss()
            // A blank token shows the error dialog built from the change response itself, so its
            // flags still pick the message.
            if (!tokenId.isBlank()) {
                // The token, the refresh token and the router's session token are updated before
                // the password is stored, so later calls use credentials that match the new
                // password.
                sessionStore.saveToken(tokenId, true)
                sessionStore.refreshToken = AuthConfig.refreshToken
                router?.updateSessionToken(encryptedEmail, tokenId)
                sessionStore.saveSessionToken(changePasswordResponse.sessionToken)
                val encryptedPassword = TextFormatter.encrypt(newPassword)
                // The new encrypted password is set on loginResponse before updateLoginData, so
                // the biometric entity saved there carries it.
                loginResponse.encryptedPassword = encryptedPassword
                sessionStore.password = encryptedPassword
                updateLoginData(loginResponse)

                showSuccessScreen()
            } else {
                showChangePasswordError(changePasswordResponse)
            }
        }
    }

    /**
     * Replaces r.token with its encrypted form in place, so calling this twice on the same object
     * would encrypt the token twice. Without biometric data only the email is saved; with it, the
     * email, password and biometric values are written together.
     */
    private fun updateLoginData(r: LoginResponse) {
        r.token = TextFormatter.encrypt(r.token)
        if (TextUtils.isEmpty(r.biometricEncryption)) {
            Log.d(tag, " delete account")
            accountStore!!.saveEmail(r.email)
        } else {
            Log.d(tag, " update account")
            accountStore!!.updateBiometric(
                AccountBiometricEntity(
                    r.email,
                    r.encryptedPassword,
                    r.biometricEncryption
                )
            )
        }
        // updateLogin runs in GlobalScope on the main dispatcher, so it is not cancelled when this
        // fragment is destroyed.
        GlobalScope.launch(Dispatchers.Main) {
            accountStore!!.updateLogin(r)
        }
    }

    fun showSuccessScreen() {
        val fragment = SuccessFragment()
        // Title, description and button text for SuccessFragment, all read from string resources.
        fragment.arguments = bundleOf(
            IntentKeys.titleKey to
                requireContext().getString(R.string.change_password_done_title),
            IntentKeys.descriptionKey to
                requireContext().getString(R.string.change_password_done_message),
            "button_text" to
                requireContext().getString(R.string.ok_got_it)
        )

        // Set before navigating, so onResume sees it when the user returns from the success
        // screen.
        passwordChanged = true

        (this.activity as? MainActivity)?.showFragment(
            fragment,
            addToBackStack = true
        )
    }

    override fun onResume() {
        // Restores this screen's tag in MainActivity only after a completed change, before the
        // base onResume runs.
        if (passwordChanged) {
            (this.activity as? MainActivity)?.setScreenTag(ChangePasswordFragment::class.java.simpleName)
        }

        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ModalToolbar>(R.id.modal_toolbar).setOnBackClick {
            activity?.onBackPressed()
        }

        // The password-change and account view models each get their own ApiService and
        // ApiRepository instance.
        val apiService: ApiService =
            ApiService.Factory.create()
        val apiRepository = ApiRepository(apiService)
        changePasswordViewModel = ChangePasswordViewModel(
            apiRepository,
            router!!,
            this
        )
        val accountApiService: ApiService =
            ApiService.Factory.create()
        val accountApiRepository = ApiRepository(accountApiService)
        accountStore = LoginViewModel(accountApiRepository, router!!, this)

        // The cast uses as, so this screen must be hosted by MainActivity.
        loginResponse = (requireActivity() as MainActivity).loginResponse

        val newPasswordEditText = view.findViewById<TextInputLayout>(R.id.new_password_tl)
        // The watcher is attached before the adapter exists; text changes in between only hit the
        // null-safe calls.
        newPasswordEditText?.editText?.let {
            it.addTextWatcher(passwordWatcher)
        }

        // run puts the adapter's companion in scope, so the rule keys can be written without a
        // prefix.
        PasswordRuleChipAdapter.run {
            chips = mutableListOf(
                ChipModel(
                    KEY_EIGHT_CHARACTERS
                ),
                ChipModel(
                    KEY_UPPERCASE
                ),
                ChipModel(
                    KEY_SYMBOL
                ),
                ChipModel(
                    KEY_LOWERCASE
                ),
                ChipModel(
                    KEY_NUMBER
                )
            )
        }
        chipAdapter = PasswordRuleChipAdapter(chips!!)
        requireView().findViewById<RecyclerView>(R.id.password_rules_rv).adapter = chipAdapter

        val layoutManager =
            FlexboxLayoutManager(context)
        layoutManager.setFlexDirection(0)
        layoutManager.setFlexWrap(0)
        requireView().findViewById<RecyclerView>(R.id.password_rules_rv)
            .setLayoutManager(layoutManager)

        // The button exists only once the view exists, so by the time it can be clicked,
        // onViewCreated has already created the view models used by onSubmitClick.
        view.findViewById<Button>(R.id.change_password_btn).setOnClickListener {
            this.onSubmitClick(
                it,
                this
            )
        }
    }

    /**
     * Shows an alert dialog with the message in addition to whatever the base class does.
     */
    override fun showError(message: String) {
        super.showError(message)
        val dialog = UiUtils.UiHelper.createAlertDialog(requireActivity(), message)
        dialog.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }
}
