/*
 * Runs a login screen that takes an email and password, keeps the login button enabled only while
 * both hold non-blank text, and shows a fingerprint shortcut when a stored biometric account
 * matches the typed email. A login fetches the user id and access token on a worker thread, then
 * continues on the UI thread as a chain: save the session, load languages, validate the token,
 * fetch the phone number, and finally call LoginActivity.restoreLoginState. Each step starts
 * inside the previous step's LiveData observer, so the nesting itself enforces the order. Failures
 * dismiss the progress dialog, or send the user to other LoginActivity screens, depending on
 * AuthConfig.errorDescription. The biometricAccount and loginEntity fields are filled by database
 * observers and read later by the biometric login and the final hand-off.
 */
package com.octo.mbcd.consumer.ui.fragment

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.view.ViewCompat

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.ProfileRequest
import com.octo.mbcd.consumer.model.GetLanguageResponse
import com.octo.mbcd.consumer.model.ValidateResponse
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity
import com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity
import com.octo.mbcd.consumer.ui.activity.LoginActivity

import app.attrs.AuthConfig
import app.attrs.ResourceIds
import biometric.BiometricAuthenticator
import biometric.BiometricPromptInfo
import app.datetime.ConnectivityChecker
import app.datetime.TextFormatter
import app.datetime.UiUtils
import app.datetime.observeOnce
import app.ui.CalendarHelper

import viewmodel.LoginViewModel
import viewmodel.ProfileViewModel
import viewmodel.ValidateTokenViewModel

class LoginFragment : BaseFragment() {

    val logTag: String = LoginFragment::class.java.simpleName

    /**
     * Set in onViewCreated, then rebuilt on every onResume and nulled in onDestroyView, so most
     * callers reach it through a safe call.
     */
    private var loginViewModel: LoginViewModel? = null
    private var validateViewModel: ValidateTokenViewModel? = null
    private var profileViewModel: ProfileViewModel? = null
    /**
     * Latest value from the getLatestBiometric observer, where null means no stored biometric
     * account. It gates fingerprint visibility and supplies the email and password for a biometric
     * login.
     */
    var biometricAccount: AccountBiometricEntity? = null
        private set
    /**
     * Filled only by loadBiometricAccount, with its email replaced by the decrypted text, and
     * passed on to restoreLoginState.
     */
    var loginEntity: LoginEntity? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_login, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupFormListeners()
        // The three view models each get their own ApiRepository built from a fresh ApiService,
        // plus the router and this fragment.
        loginViewModel = LoginViewModel(ApiRepository(ApiService.create()), router, this@LoginFragment)
        profileViewModel = ProfileViewModel(ApiRepository(ApiService.create()), router, this@LoginFragment)
        validateViewModel = ValidateTokenViewModel(ApiRepository(ApiService.create()), router, this@LoginFragment)

        requireView().findViewById<Button>(R.id.loginButton)
            .setOnClickListener(::onLoginClick)
        requireView().findViewById<TextView>(R.id.helpTextView)
            .setOnClickListener(::onHelpClick)
        requireView().findViewById<ImageView>(R.id.ivFingerprintButton)
            .setOnClickListener(::onBiometricButtonClick)
        requireView().findViewById<View>(R.id.toolbarContainer)
            .findViewById<ImageView>(R.id.btnBack)
            .setOnClickListener(::onBackClick)

        // setupFormListeners has already attached the email watcher, so this setText also updates
        // the button state and fingerprint visibility.
        val savedEmail = sessionStore.getDecryptedEmail()
        if (!TextUtils.isEmpty(savedEmail)) {
            requireView().findViewById<TextInputEditText>(R.id.emailEditText)
                .setText(savedEmail)
        }

    }

    override fun onResume() {
        super.onResume()

        // A new LoginViewModel is made on each resume because onDestroyView nulls the field, and
        // observeBiometricAccount below dereferences it with !!.
        loginViewModel = LoginViewModel(
            ApiRepository(ApiService.create()),
            router!!,
            this@LoginFragment
        )

        observeBiometricAccount()

        // Asks the framework to dispatch window insets to the view again, which the overlaid
        // toolbar (see isOverlayToolbar) relies on.
        view?.let { ViewCompat.requestApplyInsets(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        loginViewModel = null
    }

    /**
     * Observing with viewLifecycleOwner stops the callbacks once the view is destroyed.
     */
    private fun observeBiometricAccount() {
        loginViewModel!!.getLatestBiometric()!!.observe(viewLifecycleOwner, ::onBiometricAccountChanged)
    }

    /**
     * Reads the stored login entity once. When it exists, its email is decrypted and written back
     * into the same object, stored in loginEntity and shown in the email field. A null entity
     * leaves everything unchanged.
     */
    fun loadBiometricAccount() {
        loginViewModel?.getLoginEntity()?.observeOnce(
            viewLifecycleOwner
        ) { entity ->
            if (entity != null) {
                val email = TextFormatter.decrypt(entity.email)
                this@LoginFragment.loginEntity = entity
                loginEntity!!.email = email
                CalendarHelper.setText(requireView().findViewById(R.id.emailLayout), email)
            }
        }
    }

    /**
     * Undoes the busy state set by attemptLogin, re-enabling the button and closing the progress
     * dialog, before the error dialog appears.
     */
    override fun showError(message: String) {
        super.showError(message)
        view?.findViewById<Button>(R.id.loginButton)?.isEnabled = true
        progressDialog?.dismiss()
        showErrorDialog(message)
    }

    override fun isOverlayToolbar() = true

    private fun setupFormListeners() {
        // Colours a fixed window of the text, from length minus 12 up to length minus 3. For a
        // 30-character text, characters 18 to 26 turn green and the last three keep the default
        // colour.
        val spannableString = SpannableString(requireView().findViewById<TextView>(R.id.forgotPasswordTextView).text)
        if (spannableString.isNotEmpty())
            spannableString.setSpan(
                ForegroundColorSpan(requireActivity().getColor(R.color.colorGreenPrimary)),
                requireView().findViewById<TextView>(R.id.forgotPasswordTextView).text.length - 12, requireView().findViewById<TextView>(R.id.forgotPasswordTextView).text.length - 3,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        requireView().findViewById<TextView>(R.id.forgotPasswordTextView).setText(spannableString, TextView.BufferType.SPANNABLE)

        // Called once here so the button and icon match the fields before any typing happens.
        updateLoginButtonState()
        updatePasswordIconTint()

        val emailEditText = requireView().findViewById<TextInputEditText>(R.id.emailEditText)
        // After each edit, the fingerprint row is shown only when the trimmed input exactly equals
        // the stored biometric email, compared case-sensitively.
        CalendarHelper.addTextChangedListener(
            emailEditText,
            afterTextChanged = { _, editText ->
                updateLoginButtonState()
                validateNotEmpty(requireView().findViewById(R.id.emailEditText))
                CalendarHelper.setVisible(
                    requireView().findViewById(R.id.fingerprintContainer),
                    biometricAccount != null && biometricAccount!!.email == editText.text.toString().trim()
                )
            }
        )

        val passwordEditText = requireView().findViewById<TextInputEditText>(R.id.passwordEditText)
        CalendarHelper.addTextChangedListener(
            passwordEditText,
            afterTextChanged = { _, _ ->
                updateLoginButtonState()
                validateNotEmpty(requireView().findViewById(R.id.passwordEditText))
                updatePasswordIconTint()
            }
        )
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun validateNotEmpty(editText: TextInputEditText) {
        // Only sets an error for empty or whitespace-only input, and never clears one itself.
        if (TextUtils.isEmpty(editText.text!!.trim().toString()))
            editText.setError(
                requireActivity().getString(R.string.empty_field_message),
                requireActivity().getDrawable(R.drawable.baseline_error_24)
            )
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun updateLoginButtonState() {
        // Text of only spaces counts as empty, so "  " in either field keeps the button disabled.
        requireView().findViewById<Button>(R.id.loginButton).isEnabled = !TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.emailEditText).text!!.toString().trim()) && !TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text!!.toString().trim())
    }

    private fun updatePasswordIconTint() {
        // The password end icon is black while the field is blank and green once it holds text.
        if (TextUtils.isEmpty(requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text!!.toString().trim())) {
            requireView().findViewById<TextInputLayout>(R.id.passwordLayout).setEndIconTintList(
                ColorStateList.valueOf(requireActivity().getColor(R.color.black)))
        } else {
            requireView().findViewById<TextInputLayout>(R.id.passwordLayout).setEndIconTintList(
                ColorStateList.valueOf(requireActivity().getColor(R.color.colorGreenPrimary)))
        }
    }

// Biometric

    private fun onBiometricAccountChanged(entity: AccountBiometricEntity?) {
        if (entity != null)
            Log.d(logTag, "from db1: ${entity.email}")

        // With an account, filling the email field fires the email watcher. Without one, the
        // stored login entity is loaded instead.
        biometricAccount = entity
        if (biometricAccount != null)
            requireView().findViewById<TextInputEditText>(R.id.emailEditText).setText(biometricAccount!!.email)
        else
            loadBiometricAccount()

        // The fingerprint row can appear only when the account has a non-empty biometricEncryption
        // value. The final decision waits for the login entity with the same email.
        if (biometricAccount != null && !TextUtils.isEmpty(biometricAccount!!.biometricEncryption)) {
            loginViewModel?.getLoginEntityByEmail(biometricAccount!!.email)?.observe(
                viewLifecycleOwner,
                ::updateBiometricVisibility
            )
        } else {
            CalendarHelper.setVisible(requireView().findViewById(R.id.fingerprintContainer), false)
        }
    }

    private fun updateBiometricVisibility(entity: LoginEntity?) {
        // A null entity leaves the current visibility unchanged.
        if (entity != null) {
            Log.d(logTag, "from db 2: ${entity.email}")

            CalendarHelper.setVisible(
                view = requireView().findViewById(R.id.fingerprintContainer),
                visible = !TextUtils.isEmpty(entity.email) && entity.email == biometricAccount?.email
            )
        }
    }

    private fun onBiometricButtonClick(view: View) {
        val activity = requireActivity() as AppCompatActivity

        val promptInfo = BiometricPromptInfo()
        // Device credentials are disallowed, so only a biometric succeeds. Success goes to
        // encryptAndStoreServerToken, and errors go to a toast.
        BiometricAuthenticator.showPrompt(
            activity = activity,
            promptInfo = promptInfo,
            title = getString(R.string.biometric_title),
            description = getString(R.string.biometric_description),
            negativeButtonText = getString(R.string.close),
            allowDeviceCredential = false,
            onSuccess = ::encryptAndStoreServerToken,
            onError = ::processBiometricPromptError
        )
    }

    /**
     * Continues only if the result carries a crypto object with a cipher. It then decrypts the
     * stored password with TextFormatter.decrypt, shows it in the password field and logs in with
     * the biometric email.
     */
    private fun encryptAndStoreServerToken(result: BiometricPrompt.AuthenticationResult) {
        Log.i("BIOMETRIC | ", " STATUS: SUCCESFUL")
        val authenticatedCipher = result.cryptoObject
        if (authenticatedCipher != null && authenticatedCipher.cipher != null) {
            val decryptedToken = TextFormatter.decrypt(biometricAccount!!.password)
            requireView().findViewById<TextInputEditText>(R.id.passwordEditText).setText(decryptedToken)
            attemptLogin(biometricAccount!!.email, decryptedToken)
        }
    }

    private fun processBiometricPromptError(errorCode: Int, errString: CharSequence) {
        Log.i("BIOMETRIC | ", " STATUS: ERROR")
        Log.i("BIOMETRIC | ", " ERROR_CODE: $errorCode")
        // The toast shows the prompt's error code and message.
        Toast.makeText(
            requireActivity(),
            "${getString(R.string.error_code_colon)} $errorCode - $errString",
            Toast.LENGTH_SHORT
        ).show()
    }

    //Btn click listeners

    private fun onLoginClick(view: View) {
        // Both values are trimmed, so surrounding spaces never reach the auth request.
        attemptLogin(
            requireView().findViewById<TextInputEditText>(R.id.emailEditText).text.toString()
                .trim(),
            requireView().findViewById<TextInputEditText>(R.id.passwordEditText).text.toString()
                .trim()
        )
    }

    private fun onHelpClick(view: View) {
        (activity as? LoginActivity)?.openForgotPassword(false)
    }

    private fun onBackClick(view: View) {
        // Removes this fragment by its simple class name and hides the activity's content area.
        removeFragment(this::class.java.simpleName)
        (activity as LoginActivity).setContentVisible(false)
    }

    @SuppressLint("SetTextI18n")
    private fun attemptLogin(username: String?, password: String?) {
        // Empty credentials return without any message or state change.
        if (TextUtils.isEmpty(username)) return
        if (TextUtils.isEmpty(password)) return

        if (ConnectivityChecker.isConnected(requireActivity())) {
            UiUtils.hideKeyboard(requireActivity(), requireView().findViewById<Button>(R.id.loginButton))
            progressDialog!!.show()
            requireView().findViewById<Button>(R.id.loginButton).isEnabled = false
            // Cleared before the request so that the checks in handleLoginResult only see text
            // from this attempt.
            AuthConfig.errorDescription = ""
            // The token request runs on a plain thread. Its result comes back through
            // runOnUiThread in loginInBackground.
            Thread { loginInBackground(username, password) }.start()
        } else {
            // With no connection nothing is sent, and the button stays usable for a retry.
            requireView().findViewById<TextView>(R.id.tvErrorMessage).text = getString(R.string.no_connection)
            requireView().findViewById<Button>(R.id.loginButton).isEnabled = true
        }
    }

    // Runs on a worker thread; the result is handed back to the UI thread.
    private fun loginInBackground(username: String?, password: String?) {
        // Looks up the user id from the username and clientId, requests a token with the password,
        // and extracts the access token from the reply.
        val clientId = AuthConfig.clientId
        val userId = AuthConfig.fetchUserId(username!!, clientId)
        val accessToken = AuthConfig.extractAccessToken(AuthConfig.requestToken(userId, password!!))
        // If the fragment is no longer attached, activity is null and the result is dropped.
        activity?.runOnUiThread { handleLoginResult(accessToken, userId, username, password) }
    }

    /**
     * A non-blank token means success. Otherwise the branch depends on errorDescription, checked
     * in order, and every branch clears it. For example, text containing "AF002" fails the third
     * test and opens account activation, while text with none of the codes shows the
     * invalid-credentials message.
     */
    private fun handleLoginResult(accessToken: String, userId: String, username: String?, password: String?) {
        if (!accessToken.isBlank()) {
            AuthConfig.errorDescription = ""
            // The user id, access token and refresh token are saved before any follow-up request
            // is made.
            sessionStore.setUserId(userId)
            sessionStore.saveToken(accessToken, true)
            sessionStore.setRefreshToken(AuthConfig.refreshToken)
            loginViewModel?.getLanguages(CommonRequest(), false)?.observe(viewLifecycleOwner) { response ->
                onLanguagesLoaded(userId, username, password, accessToken, response)
            }
        } else if (AuthConfig.errorDescription.contains("HPDAA0295E")) {
            AuthConfig.errorDescription = ""
            (activity as? LoginActivity)?.openChangePassword(true, biometricAccount, username!!, password!!, true)
            progressDialog!!.dismiss()
        } else if (!AuthConfig.errorDescription.contains("AF001") && !AuthConfig.errorDescription.contains("AF002")) {
            AuthConfig.errorDescription = ""
            progressDialog!!.dismiss()
            requireView().findViewById<Button>(R.id.loginButton).isEnabled = true
            requireView().findViewById<TextView>(R.id.tvErrorMessage).text = getString(R.string.invalid_pass_or_email)
        } else {
            AuthConfig.errorDescription = ""
            (activity as? LoginActivity)?.openAccountActivation(true, username)
            progressDialog!!.dismiss()
        }
    }

    private fun onLanguagesLoaded(
        userId: String,
        username: String?,
        password: String?,
        accessToken: String,
        response: GetLanguageResponse?
    ) {
        // Languages are saved only when the response reports success and carries a list. Token
        // validation runs either way.
        if (response != null && response.isSuccess == true) {
            val languages = response.languages
            if (languages != null) {
                (activity as? LoginActivity)?.saveDefaultLanguage(languages)
            }
        }
        // Validation uses the user id stored from the token step.
        validateViewModel!!.validateToken(CommonRequest(userId), false)
            .observe(viewLifecycleOwner) { validateResponse ->
                onTokenValidated(username, password, accessToken, validateResponse)
            }
    }

    private fun onTokenValidated(username: String?, password: String?, accessToken: String, response: ValidateResponse) {
        if (response.isSuccess == true) {
            // A null flag counts as false.
            val diagnosticsDebug = response.enableDiagnosticsDebug == true
            // The phone number is fetched once. Its result feeds the final hand-off.
            profileViewModel?.getPhoneNumber(viewLifecycleOwner, ProfileRequest(username), username, sessionStore.getEmail())
                ?.observeOnce(viewLifecycleOwner) { phone ->
                    onProfileLoaded(username, password, accessToken, diagnosticsDebug, phone)
                }
        } else {
            // A failed validation restores the form and shows the same invalid-credentials message
            // as a rejected login.
            progressDialog!!.dismiss()
            requireView().findViewById<Button>(R.id.loginButton).isEnabled = true
            requireView().findViewById<TextView>(R.id.tvErrorMessage).text = getString(R.string.invalid_pass_or_email)
        }
    }

    private fun onProfileLoaded(
        username: String?,
        password: String?,
        accessToken: String,
        diagnosticsDebug: Boolean,
        phone: String
    ) {
        progressDialog?.dismiss()
        // A blank phone string marks the phone as missing for restoreLoginState.
        val phoneMissing = phone.isBlank()
        (activity as? LoginActivity)?.restoreLoginState(
            username,
            password,
            accessToken,
            false,
            phoneMissing,
            diagnosticsDebug,
            biometricAccount,
            loginEntity
        )
    }

}
