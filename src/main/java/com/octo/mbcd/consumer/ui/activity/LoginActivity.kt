/*
 * Hosts the sign-in screens: a landing pane with a tab pager and login and sign-up buttons, and a
 * fragment container where the login, sign-up, password and phone-number steps are swapped in.
 * Fragments push credentials back through restoreLoginState or resetPasswordAndLogin, and
 * refreshLoginFlow then picks the next step from the useBiometric and autoLogin flags, ending with
 * a profile update. When that update succeeds, the token, email and diagnostics flag go to
 * preferences, stored biometric and login records are brought in line, a push token is recorded,
 * and the login is saved before PermissionActivity or MainActivity starts as a new task. The three
 * view models are built in onCreate and must exist before any flow method runs, since several
 * calls dereference them with !!.
 */
package com.octo.mbcd.consumer.ui.activity

import app.adapters.MainPagerAdapter
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import base.BaseActivity
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.messaging.FirebaseMessaging
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.ProfileRequest
import com.octo.mbcd.consumer.api.requestobject.RecordFMCRequest
import com.octo.mbcd.consumer.model.GetLanguageResponse
import com.octo.mbcd.consumer.model.Language
import com.octo.mbcd.consumer.model.LoginResponse
import com.octo.mbcd.consumer.model.ProfileResponse
import com.octo.mbcd.consumer.model.Settings
import com.octo.mbcd.consumer.model.UpdateProfileResponse
import com.octo.mbcd.consumer.model.ValidateResponse
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity
import com.octo.mbcd.consumer.roomdatabase.entities.LoginEntity
import com.octo.mbcd.consumer.ui.fragment.DealerCodeFragment
import com.octo.mbcd.consumer.ui.fragment.ForgotPasswordFragment
import com.octo.mbcd.consumer.ui.fragment.LoginFragment
import com.octo.mbcd.consumer.ui.fragment.SignUpFragment
import com.octo.mbcd.consumer.ui.fragment.SuccessFragment
import com.octo.mbcd.consumer.ui.fragment.profile.ChangePasswordLoginFragment
import com.octo.mbcd.consumer.ui.fragment.profile.InputPhoneNumberLoginFragment
import app.attrs.ResourceIds
import app.attrs.AuthConfig
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.ble.Logger.LoggerInstance
import app.datetime.ConfirmDialog
import app.datetime.ConsumerPreferences
import app.datetime.IntentKeys
import app.datetime.RootDetector
import app.datetime.TextFormatter
import app.datetime.UiUtils
import app.datetime.observeOnce
import viewmodel.LoginViewModel
import viewmodel.ProfileViewModel
import viewmodel.ValidateTokenViewModel

class LoginActivity : BaseActivity() {
    /**
     * Saved login passed in through restoreLoginState; after a successful profile update, a
     * non-empty email on it that differs from the signed-in email leads to clearBiometrics.
     */
    private var loginEntity: LoginEntity? = null
    /**
     * Set by openChangePassword or restoreLoginState; its email decides whether refreshLoginFlow
     * copies its biometric data into the response, and whether onUpdateProfileResponse updates the
     * record or only saves its email.
     */
    private var biometricAccount: AccountBiometricEntity? = null
    /**
     * Nullable flag, and only true counts; refreshLoginFlow resets it to false when email or
     * password is missing, which ends its recursion.
     */
    private var useBiometric: Boolean? = null
    /**
     * True routes refreshLoginFlow to the phone-number step; onProfileLoaded sets it from whether
     * the fetched phone number is blank.
     */
    private var autoLogin: Boolean? = null
    /**
     * Filled by restoreLoginState or applyAccessToken; validateSession only calls the validation
     * service when this is not blank.
     */
    private var accessToken: String? = null
    /**
     * Copied into enableDiagnosticsDebug of the response built in refreshLoginFlow, where null and
     * false both become false.
     */
    private var enableDiagnostics: Boolean? = null
    /**
     * Stays 0 until onCreate sets it to R.id.container, so fragment swaps must not happen before
     * onCreate.
     */
    private var containerId: Int = 0
    private var password: String? = null
    private var email: String? = null
    /**
     * Guards handleSavedLogin so that repeated emissions of the stored-login lookup write to the
     * database only once; onStop clears it.
     */
    private var saving: Boolean = false
    private var validateService: ValidateTokenViewModel? = null
    private var profileService: ProfileViewModel? = null
    private var loginService: LoginViewModel? = null
    /**
     * Dereferenced with !! in onBackPressed during the sign-up email step, so a fragment must
     * register it before that step can receive a back press.
     */
    private var backPressListener: BackPressListener? = null
    private val logTag: String = LoginFragment::class.java.simpleName
    /**
     * Finishes the activity and then ends the process, so on a rooted device the OK button leaves
     * no way to continue.
     */
    private val rootDialogListener: (DialogInterface, Int) -> Unit = { _, _ ->
        finish()
        System.exit(0)
    }

    /**
     * Overrides nothing, so the No button of the temporary-password dialog keeps whatever default
     * ConfirmDialog.NegativeListener defines.
     */
    private class DismissTempPasswordListener : ConfirmDialog.NegativeListener
    private class DismissExpiredPasswordListener : ConfirmDialog.NegativeListener

    /**
     * A null enableDiagnosticsDebug counts as false; the flow then restarts with autoLogin already
     * cleared by validateSession.
     */
    private fun handleDiagnosticsValidation(response: ValidateResponse) {
        enableDiagnostics = response.enableDiagnosticsDebug == true
        refreshLoginFlow()
    }

    /**
     * Runs on the background thread started by resetPasswordAndLogin. It calls the user-id lookup,
     * authentication with the new password and the id-token exchange in sequence, then moves to
     * the UI thread because applyAccessToken touches preferences, LiveData observers and the
     * progress dialog.
     */
    private fun verifyPasswordChange(email: String, newPassword: String, activity: LoginActivity) {
        val userId = AuthConfig.fetchUserId(email, AuthConfig.clientId)
        val token = AuthConfig.exchangeIdToken(AuthConfig.authenticate(userId, newPassword))
        activity.runOnUiThread {
            applyAccessToken(token, activity, userId, email)
        }
    }

    /**
     * A blank token is treated as failure. Because resetPasswordAndLogin already set useBiometric
     * to false, clearing autoLogin makes refreshLoginFlow go straight to its profile-update
     * branch.
     */
    private fun applyAccessToken(
        accessToken: String,
        activity: LoginActivity,
        userId: String,
        email: String
    ) {
        if (!accessToken.isBlank()) {
            activity.accessToken = accessToken
            // User id, access token and refresh token are all stored before the language fetch, so
            // later requests in this chain can use them.
            activity.getConsumerPreferences().setUserId(userId)
            activity.getConsumerPreferences().saveToken(accessToken, true)
            activity.getConsumerPreferences().setRefreshToken(AuthConfig.refreshToken)
            // Languages are fetched before the phone number so a default language can be stored
            // before the profile update reads it back from preferences.
            activity.loginService?.getLanguages(CommonRequest(), false)?.observe(activity) { response ->
                activity.loadProfileAfterLanguages(email, response)
            }
        } else {
            activity.getProgressDialog()?.hide()
            activity.autoLogin = false
            activity.refreshLoginFlow()
        }
    }

    /**
     * A failed or null language response only skips saving a default language; the phone-number
     * lookup still runs.
     */
    private fun loadProfileAfterLanguages(email: String, response: GetLanguageResponse?) {
        if (response?.isSuccess == true) {
            response.languages?.let { languages -> saveDefaultLanguage(languages) }
        }
        profileService?.getPhoneNumber(
            this,
            ProfileRequest(email),
            email,
            getConsumerPreferences().getEmail()
        )?.observeOnce(this) { phoneNumber ->
            onProfileLoaded(phoneNumber)
        }
    }

    private fun onProfileLoaded(phoneNumber: String) {
        getProgressDialog()?.hide()
        // A blank phone number turns autoLogin on. email and accessToken are already set on this
        // path, so refreshLoginFlow opens phone-number input; a stored number goes straight to the
        // profile update.
        this.autoLogin = phoneNumber.isBlank()
        refreshLoginFlow()
    }

    private fun saveLoginToDatabase(
        response: LoginResponse,
        callback: (Boolean, LoginResponse) -> Unit
    ) {
        // Looks up the stored login by encrypted email; the observer may fire more than once,
        // which handleSavedLogin absorbs through the saving flag.
        loginService!!.getLoginEntityByEmail(response.encryptedEmail).observe(this) { entity ->
            handleSavedLogin(this, response, callback, entity)
        }
    }

    private fun handleSavedLogin(
        activity: LoginActivity,
        loginResponse: LoginResponse,
        savingSuccess: (Boolean, LoginResponse) -> Unit,
        entity: LoginEntity?
    ) {
        // Only the first emission is saved; the flag is cleared again in onStop.
        if (activity.saving != true) {
            val savedResponse: LoginResponse
            val termsAccepted: Boolean
            ConsumerPreferences(activity).setBackgroundEnabled(loginResponse.isEnabledDoInBackground)
            // For a known account the stored record is kept, including its terms-of-use flag, and
            // only its token is replaced with the newly encrypted one.
            if (entity != null) {
                savedResponse = entity.toLoginResponse()
                termsAccepted = entity.termsOfUseCheck
                savedResponse.token = TextFormatter.encrypt(loginResponse.token)
                // The callback runs on the main thread only after the database write returns, so
                // navigation follows the save.
                GlobalScope.launch(Dispatchers.Main) {
                    val isUpdate = activity.loginService!!.updateLogin(savedResponse)
                    Log.d(activity.logTag, "isUpdate: $isUpdate")
                    savingSuccess(termsAccepted, savedResponse)
                }
            } else {
                // For a first login the server response is inserted as it is, and termsAccepted
                // stays false, so the caller opens PermissionActivity.
                savedResponse = loginResponse
                termsAccepted = false
                GlobalScope.launch(Dispatchers.Main) {
                    val isInsert = activity.loginService!!.saveLogin(savedResponse)
                    Log.d(activity.logTag, "isInsert: $isInsert")
                    savingSuccess(termsAccepted, savedResponse)
                }
            }
        }
        // Set even when the branch above was skipped, so every later emission is ignored until
        // onStop clears the flag.
        activity.saving = true
    }

    /**
     * An empty biometricEncryption only re-saves the email through saveEmail; otherwise the
     * biometric record is rebuilt from the response's email, encrypted password and biometric
     * data.
     */
    private fun updateBiometricAccount(response: LoginResponse) {
        if (TextUtils.isEmpty(response.biometricEncryption)) {
            Log.d(logTag, " delete account")
            loginService!!.saveEmail(response.email)
        } else {
            Log.d(logTag, " update account")
            loginService!!.updateBiometric(
                AccountBiometricEntity(
                    response.email,
                    response.encryptedPassword,
                    response.biometricEncryption
                )
            )
        }
    }

    /**
     * Completes a login after the profile update. On success it copies the consumer id, resets
     * ApiService.attempt to 0, stores the email, token and diagnostics flag, and applies the flag
     * to the logger.
     */
    private fun onUpdateProfileResponse(
        loginResponse: LoginResponse,
        activity: LoginActivity,
        response: UpdateProfileResponse
    ) {
        if (response.isSuccess) {
            loginResponse.consumerId = response.consumerId
            ApiService.attempt = 0
            activity.getConsumerPreferences().setEmail(loginResponse.encryptedEmail)
            activity.getConsumerPreferences().saveToken(loginResponse.token, true)
            activity.getConsumerPreferences().setLogEnabled(loginResponse.enableDiagnosticsDebug)
            LoggerInstance.setLogEnabled(loginResponse.enableDiagnosticsDebug)
            // A biometric account takes precedence. With a different email, only that account's
            // non-empty email is re-saved; with the same email, the account is updated from the
            // response. With no biometric account, a saved login under another non-empty email
            // clears biometrics.
            if (activity.biometricAccount != null) {
                if (loginResponse.email != activity.biometricAccount?.email) {
                    val email = activity.biometricAccount?.email
                    if (email != null && email != "") {
                        activity.loginService?.saveEmail(email)
                    }
                } else {
                    activity.updateBiometricAccount(loginResponse)
                }
            } else if (activity.loginEntity != null) {
                if (loginResponse.email != activity.loginEntity?.email) {
                    val email = activity.loginEntity?.email
                    if (email != null && email != "") {
                        activity.loginService?.clearBiometrics()
                    }
                }
            }
            // The push token is recorded against the plain email of the response.
            activity.subscribeToPush(loginResponse.email)
            activity.saveLoginToDatabase(loginResponse) { termsAccepted, loginResp ->
                activity.getProgressDialog()?.hide()
                // termsAccepted comes from the stored record, or is false for a first login, which
                // sends the user to PermissionActivity instead of MainActivity.
                val intent = if (!termsAccepted) {
                    Intent(activity, PermissionActivity::class.java)
                } else {
                    Intent(activity, MainActivity::class.java)
                }
                // Clearing the task removes this activity, so back cannot return to the login
                // screens.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra(IntentKeys.loginResponseKey, loginResp)
                activity.startActivity(intent)
            }
        } else {
            // A failed update only hides the progress dialog; the !! throws if no dialog exists.
            val dialog = activity.getProgressDialog()!!
            dialog.hide()
        }
    }

    fun openChangePassword(
        tempPassword: Boolean,
        accountBiometricEntity: AccountBiometricEntity?,
        email: String,
        password: String,
        fromProfile: Boolean
    ) {
        // Stored before any dialog so onUpdateProfileResponse can later reconcile this account
        // once the password change completes.
        this.biometricAccount = accountBiometricEntity
        // refreshLoginFlow always passes true here, so that path always shows the confirmation
        // before the change-password fragment.
        if (tempPassword) {
            ConfirmDialog.Builder(this)
                .title(getString(R.string.attention))
                .message(getString(R.string.temporary_password_alert))
                .positive(getString(R.string.yes), object : ConfirmDialog.PositiveListener {
                    override fun onClick(dialog: AlertDialog) {
                        super.onClick(dialog)
                        replaceFragment(
                            containerId,
                            ChangePasswordLoginFragment(email, password, fromProfile),
                            true
                        )
                    }
                }).negative(getString(R.string.no), DismissTempPasswordListener())
                .create().show()
        } else {
            replaceFragment(
                containerId,
                ChangePasswordLoginFragment(email, password, fromProfile),
                true
            )
        }
    }

    fun openForgotPassword(expiredPassword: Boolean, email: String? = null) {
        // An expired password asks first; Yes opens the forgotten-password screen with the email,
        // and No keeps the current screen.
        if (expiredPassword) {
            ConfirmDialog.Builder(this)
                .title(getString(R.string.attention))
                .message(getString(R.string.expired_password_alert))
                .positive(getString(R.string.yes), object : ConfirmDialog.PositiveListener {
                    override fun onClick(dialog: AlertDialog) {
                        super.onClick(dialog)
                        replaceFragment(
                            containerId,
                            ForgotPasswordFragment(email),
                            true
                        )
                    }
                }).negative(getString(R.string.no), DismissExpiredPasswordListener())
                .create().show()
        } else {
            replaceFragment(containerId, ForgotPasswordFragment(email), true)
        }
    }

    /**
     * The identity service refused the sign-in because the account is not activated (AF001/AF002):
     * the user is told so and may ask for a new e-mail through the forgotten-password screen.
     */
    fun openAccountActivation(showAlert: Boolean, email: String?) {
        // With showAlert false the dialog is skipped; the No button reuses the expired-password
        // listener.
        if (showAlert) {
            ConfirmDialog.Builder(this)
                .title(getString(R.string.attention))
                .message(getString(R.string.account_not_activated_alert))
                .positive(getString(R.string.yes), object : ConfirmDialog.PositiveListener {
                    override fun onClick(dialog: AlertDialog) {
                        super.onClick(dialog)
                        openForgotPassword(false, email)
                    }
                }).negative(getString(R.string.no), DismissExpiredPasswordListener())
                .create().show()
        } else {
            openForgotPassword(false, email)
        }
    }

    fun openSignUp(dealerCode: String? = null) {
        // The keyboard is hidden against the landing pane before the sign-up fragment takes over.
        UiUtils.hideKeyboard(this, this.findViewById<ConstraintLayout>(R.id.rlContent))
        val fragment = SignUpFragment()
        val bundle = Bundle()
        // A null dealer code is still put into the bundle, so SignUpFragment receives the key
        // either way.
        bundle.putString("dealer_code_key", dealerCode)
        fragment.arguments = bundle
        // Unlike the other screens, sign-up is added with a back-stack entry.
        replaceFragmentWithBackStack(containerId, fragment, true)
    }

    fun showResetSuccess(email: String) {
        val fragment = SuccessFragment()
        val bundle = Bundle().apply {
            putString(IntentKeys.titleKey, getString(R.string.check_inbox))
            putString(
                IntentKeys.descriptionKey,
                getString(R.string.reset_password_done_message) + " " + email
            )
            putString("button_text", getString(R.string.done))
        }
        fragment.arguments = bundle
        replaceFragment(containerId, fragment, true)
    }

    fun validateSession() {
        // autoLogin is cleared first, so neither branch can reach the phone-number step.
        this.autoLogin = false
        if (!this.accessToken.isNullOrBlank()) {
            validateService?.validateToken(CommonRequest(this.email), false)
                ?.observe(this) { response ->
                    handleDiagnosticsValidation(response)
                }
        } else {
            this.enableDiagnostics = false
            refreshLoginFlow()
        }
    }

    fun restoreLoginState(
        email: String?,
        password: String?,
        accessToken: String,
        useBiometric: Boolean,
        autoLogin: Boolean,
        enableDiagnostics: Boolean,
        biometricAccount: AccountBiometricEntity?,
        loginEntity: LoginEntity?
    ) {
        // All fields are overwritten before refreshLoginFlow runs, because that method reads them
        // to choose the next step.
        this.email = email
        this.password = password
        this.accessToken = accessToken
        this.useBiometric = useBiometric
        this.autoLogin = autoLogin
        this.enableDiagnostics = enableDiagnostics
        this.biometricAccount = biometricAccount
        this.loginEntity = loginEntity
        refreshLoginFlow()
    }

    fun resetPasswordAndLogin(email: String, newPassword: String) {
        this.email = email
        // Cleared so refreshLoginFlow cannot send this user back to the change-password step after
        // the reset.
        this.useBiometric = false
        password = newPassword
        getProgressDialog()?.show()
        val activity = this
        // Authentication runs off the main thread; verifyPasswordChange hands the result back to
        // the UI thread.
        Thread {
            verifyPasswordChange(email, newPassword, activity)
        }.start()
    }

    fun getLocaleDistanceFormat(): Settings.DistanceFormat {
        val locale = Locale.getDefault()
        // Only an exact UK or US locale gives miles; en-CA, for example, gives KM.
        return if (locale == Locale.UK || locale == Locale.US) {
            Settings.DistanceFormat.Miles
        } else {
            Settings.DistanceFormat.KM
        }
    }

    fun saveDefaultLanguage(languages: List<Language>) {
        var defaultLanguage: Language? = null
        val locale = Locale.getDefault()
        // The locale tag is lowercased to match the lowercased iSO6391 codes, e.g. fr-FR becomes
        // fr-fr.
        val languageTag = locale.toLanguageTag().lowercase(locale).replace("_", "-")

        // Each language is tested by full tag, then description against the locale's display
        // language, then whether its code contains the locale's language code; the first language
        // to pass any test wins.
        for (language in languages) {
            val appLocale = language.iSO6391.lowercase(locale)
            if (appLocale == languageTag) {
                defaultLanguage = language
                break
            }

            val appDescription = language.description?.lowercase(locale)
            if (appDescription == locale.displayLanguage) {
                defaultLanguage = language
                break
            }

            val languageCode = locale.language.lowercase(locale)
            // This is a substring check, so a locale language fr matches a code such as fr-ca.
            if (appLocale.contains(languageCode)) {
                defaultLanguage = language
                break
            }
        }
        if (defaultLanguage == null) {
            // With no match the en-us entry is used; if the list has none, nothing is saved.
            defaultLanguage = languages.find { language -> language.iSO6391.lowercase(locale) == "en-us" }
                ?: return
            getConsumerPreferences().saveLanguage(
                defaultLanguage.languageId,
                defaultLanguage.iSO6391,
                defaultLanguage.description
            )
        } else {
            getConsumerPreferences().saveLanguage(
                defaultLanguage.languageId,
                locale.language,
                defaultLanguage.description
            )
        }
    }

    override fun onBackPressed() {
        // While the fragment pane is visible, back is handled here; on the landing pane the
        // default behaviour applies.
        if (View.VISIBLE == this.findViewById<CoordinatorLayout>(
                R.id.coordinatorLayout
            ).getVisibility()
        ) {
            val f: Fragment? = supportFragmentManager.findFragmentByTag(
                SignUpFragment::class.java.simpleName
            )
            // On the sign-up email step the registered fragment decides what back does.
            if (f is SignUpFragment && f.isEmailStep) {
                backPressListener!!.onBackRequested()
            } else {

                val loginBackStack = LoginFragment::class.java.simpleName
                // Otherwise the stack is popped to the LoginFragment entry and the landing pane is
                // shown again.
                popBackStackTo(loginBackStack)
                setContentVisible(false)
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onClick(view: View?) {
        super.onClick(view)
        // Buttons are matched by comparing the clicked view with the view found by id; each branch
        // fills the container and then shows it.
        if (view == findViewById<Button>(R.id.loginButton)) {
            replaceFragment(R.id.container, LoginFragment())
            setContentVisible(true)
        } else if (view == findViewById<Button>(R.id.signUpButton)) {
            replaceFragment(R.id.container, DealerCodeFragment())
            setContentVisible(true)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_login)
        this.containerId = R.id.container
        this.findViewById<Button>(R.id.signUpButton).setOnClickListener(this)
        this.findViewById<Button>(R.id.loginButton).setOnClickListener(this)
        this.pagerAdapter = MainPagerAdapter(this)
        val viewPager = this.findViewById<ViewPager2>(R.id.viewPager)
        viewPager.adapter = pagerAdapter
        // The mediator configures nothing per tab; it only links the tabs to the pager.
        TabLayoutMediator(findViewById<TabLayout>(R.id.tabLayout), viewPager) { _, _ ->
        }.attach()
        // Each view model gets its own ApiRepository over a new ApiService instance and shares the
        // app database.
        loginService = LoginViewModel(
            ApiRepository(ApiService.create()),
            getAppDatabase(),
            this
        )
        profileService = ProfileViewModel(
            ApiRepository(ApiService.create()),
            getAppDatabase(),
            this
        )
        validateService = ValidateTokenViewModel(
            ApiRepository(ApiService.create()),
            getAppDatabase(),
            this
        )
        // The root check runs after setup, so the screen is built but the dialog's only button
        // exits the app.
        if (RootDetector.isRooted()) {
            Log.d(logTag, "Device is rooted")
            val builder = AlertDialog.Builder(this)
            builder.setTitle("ROOTED DEVICE")
            builder.setMessage("Jailbroken devices cannot use Drive Assistant.")
            builder.setPositiveButton("OK", rootDialogListener)
            builder.show()
        } else {
            Log.d(logTag, "Device is not rooted")
        }
    }

    override fun onStop() {
        super.onStop()
        // Re-arms the save guard so a later login can write to the database again.
        this.saving = false
    }

    // Handles a pending password change or phone number step first, then updates the profile and completes the login.
    fun refreshLoginFlow() {
        // The password-change step comes first and is opened with tempPassword true.
        if (useBiometric == true && email != null && password != null) {
            openChangePassword(true, biometricAccount, email!!, password!!, false)
        } else if (useBiometric == true) {
            useBiometric = false
            refreshLoginFlow()
        } else if (autoLogin == true && email != null && accessToken != null) {
            openPhoneNumberInput(email!!, accessToken!!)
        } else if (autoLogin == true) {
            autoLogin = false
            refreshLoginFlow()
        } else {
            // The login response is built locally from the state held here, with missing values
            // turned into empty strings before encryption.
            val response = LoginResponse()
            response.isSuccess = true
            getConsumerPreferences().setPassword(TextFormatter.encrypt(password ?: ""))
            response.token = getAccessToken() ?: ""
            // Biometric data is copied only when the biometric account belongs to the email being
            // signed in.
            if (getBiometricAccount() != null && email == getBiometricAccount()?.email) {
                response.biometricEncryption = getBiometricAccount()!!.biometricEncryption
            }
            response.encryptedPassword = TextFormatter.encrypt(getPassword() ?: "")
            response.enableDiagnosticsDebug = if (getDiagnosticsEnabled() == true) true else false
            response.email = email ?: ""
            response.encryptedEmail = TextFormatter.encrypt(email ?: "")
            getConsumerPreferences().setEmail(response.encryptedEmail)
            // The progress dialog shown here is hidden in onUpdateProfileResponse.
            getProgressDialog()?.show()
            val request = ProfileResponse()
            // The profile gets the locale's distance unit, the device time zone id and the stored
            // language id.
            request.distanceFormat = getLocaleDistanceFormat().distance
            request.timeZone = TimeZone.getDefault().id
            request.languageId = getConsumerPreferences().getLanguage()
            // The profile request carries the email in its token field as well.
            request.token = getEmail() ?: ""
            request.email = getEmail() ?: ""
            val activity = this
            // observeOnce ensures a single profile response completes the login.
            profileService!!.updateProfile(
                request,
                false,
                this,
                getConsumerPreferences().getEmail()
            ).observeOnce(
                this
            ) { response2 ->
                onUpdateProfileResponse(response, activity, response2)
            }
        }
    }

    /**
     * The fragment pane and the landing pane are shown one at a time; returning to the landing
     * pane also hides progress.
     */
    fun setContentVisible(visible: Boolean) {
        if (visible) {
            this.findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
                .setVisibility(View.VISIBLE)
            this.findViewById<ConstraintLayout>(R.id.rlContent)
                .setVisibility(View.GONE)
        } else {
            hideProgress()
            this.findViewById<ConstraintLayout>(R.id.rlContent)
                .setVisibility(View.VISIBLE)
            this.findViewById<CoordinatorLayout>(R.id.coordinatorLayout)
                .setVisibility(View.GONE)
        }
    }

    /**
     * The flow methods read their state through these accessors rather than the fields.
     */
    fun getDiagnosticsEnabled(): Boolean? {
        return enableDiagnostics
    }

    fun getEmail(): String? {
        return email
    }

    fun getContainerId(): Int {
        return containerId
    }

    fun getAccessToken(): String? {
        return accessToken
    }

    fun getBiometricAccount(): AccountBiometricEntity? {
        return biometricAccount
    }

    fun getPassword(): String? {
        return password
    }

    fun getLogTag(): String {
        return logTag
    }

    /**
     * Called by refreshLoginFlow when autoLogin is on and both email and token are known.
     */
    fun openPhoneNumberInput(email: String, accessToken: String) {
        replaceFragment(
            containerId,
            InputPhoneNumberLoginFragment(email, accessToken),
            true
        )
    }

    /**
     * Assigned in onCreate before the pager uses it.
     */
    private lateinit var pagerAdapter: MainPagerAdapter
    override fun isBottomNavEnabled(): Boolean {
        return true
    }

    /**
     * The token is fetched asynchronously, and only a success listener is attached, so a failed
     * fetch records nothing.
     */
    fun subscribeToPush(loginToken: String) {
        val activity = this
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            storePushToken(activity, loginToken, token)
        }
    }

    private fun storePushToken(
        thisActivity: LoginActivity,
        loginToken: String,
        token: String?
    ) {
        // A null token is ignored; otherwise it is sent with the email through recordFbToken.
        token?.let {
            val request = RecordFMCRequest(it, loginToken)
            thisActivity.loginService?.recordFbToken(request)
        }
    }

    /**
     * Passing null unregisters the listener, after which a back press on the sign-up email step
     * throws in onBackPressed.
     */
    fun setBackPressListener(listener: BackPressListener?) {
        backPressListener = listener
    }

    /**
     * Implemented by a fragment that handles back itself while the sign-up email step is shown.
     */
    interface BackPressListener {
        fun onBackRequested()
    }

}
