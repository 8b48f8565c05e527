/*
 * Runs a two-step sign-up screen inside LoginActivity: step 0 asks for first and last name, step 1
 * asks for an email, and one Next button either advances or, on step 1, submits. currentStep and
 * isEmailStep hold the position, and setStep moves between steps and rebuilds visibility, title
 * and button state. Text watchers keep Next enabled only while the visible inputs pass their
 * checks. Submitting fetches an access token and a lookup by email on a worker thread, then on the
 * UI thread saves the token, loads languages, registers the account, and opens a success screen or
 * shows an error. Every view lookup goes through findViewByIdCached, whose cache is emptied in
 * onDestroyView.
 */
package com.octo.mbcd.consumer.ui.fragment

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonRequest
import com.octo.mbcd.consumer.api.requestobject.RegisterAccountRequest
import com.octo.mbcd.consumer.model.RegisterAccountResponse
import com.octo.mbcd.consumer.ui.activity.LoginActivity

import app.attrs.AuthConfig
import biometric.CipherTextWrapper
import biometric.KeyStoreHelper
import app.datetime.ConfirmDialog
import app.datetime.ErrorHelper
import app.datetime.IntentKeys
import app.datetime.UiUtils
import viewmodel.LoginViewModel
import viewmodel.ProfileViewModel
import viewmodel.SignUpViewModel

/**
 * Implements BackPressListener so LoginActivity can forward back presses to onBackRequested; the
 * listener is registered at the end of onViewCreated.
 */
class SignUpFragment : BaseFragment(), LoginActivity.BackPressListener {
  override fun isOverlayToolbar(): Boolean = false

  /**
   * Created in onViewCreated and used once there to load biometricPrefs.
   */
  private lateinit var securePrefs: KeyStoreHelper
  private var biometricPrefs: CipherTextWrapper? = null
  private var registerResponse: RegisterAccountResponse? = null
  /**
   * Built in onViewCreated; used during submission to fetch languages before registration starts.
   */
  private lateinit var languageViewModel: LoginViewModel
  private lateinit var accountViewModel: ProfileViewModel

  private var isDealerAccount = false
  /**
   * Readable from outside but set only here; setStep keeps it true exactly when currentStep is 1.
   */
  var isEmailStep = false
    private set
  /**
   * setStep lays out only 0 and 1; the Next click submits at 1, and both back handlers leave the
   * screen at 0.
   */
  private var currentStep = 0 // 0 for first page, 1 for email

  /**
   * Used as the tag when this fragment is popped in returnToLogin.
   */
  private val className = SignUpFragment::class.java.simpleName
  /**
   * Sent with the registration request; replaced by setDealerCode when the arguments carry
   * dealer_code_key.
   */
  private var dealerCode: String = "OCTO"

  /**
   * Pops this fragment by its class-name tag, then calls setContentVisible(false) on the host;
   * reached from the back arrow, from onBackRequested at step 0, and from the success screen's
   * back action.
   */
  private fun returnToLogin() {
    popFragmentByTag(className)
    (requireActivity() as LoginActivity).setContentVisible(false)
  }

  /**
   * Sets each password rule TextView enabled or disabled from the trimmed password, then enables
   * Next only when both password fields are non-empty, equal after trimming, and every rule view
   * is enabled. The rule views are updated first because the final check reads their isEnabled
   * back. For example, 'Abcdef1!' against 'Abcdef1' differs, so Next stays disabled whatever the
   * rules show.
   */
  private fun updatePasswordState() {
    val passwordField = findViewByIdCached(R.id.et_password) as TextInputEditText

    val passwordLength = ErrorHelper.hasMinLength(passwordField.text!!.trim().toString())
    setRuleEnabled(passwordLength, findViewByIdCached(R.id.tv_rule_min_length) as TextView)

    val lowercasePassword = ErrorHelper.hasLowerCase(passwordField.text!!.trim().toString())
    setRuleEnabled(lowercasePassword, findViewByIdCached(R.id.tv_rule_lowercase) as TextView)

    val specialChar = ErrorHelper.hasSymbol(passwordField.text!!.trim().toString())
    setRuleEnabled(specialChar, findViewByIdCached(R.id.tv_rule_symbol) as TextView)

    val number = ErrorHelper.hasDigit(passwordField.text!!.trim().toString())
    setRuleEnabled(number, findViewByIdCached(R.id.tv_rule_digit) as TextView)

    val uppercasePassword = ErrorHelper.hasUpperCase(passwordField.text!!.trim().toString())
    setRuleEnabled(uppercasePassword, findViewByIdCached(R.id.tv_rule_uppercase) as TextView)

    // Update button state
    (findViewByIdCached(R.id.btn_next) as Button).isEnabled =
      when {
        // Any empty or mismatched field disables Next before the rule views are read.
        TextUtils.isEmpty(passwordField.text!!.trim().toString()) -> false
        TextUtils.isEmpty((findViewByIdCached(R.id.et_re_password) as TextInputEditText).text!!.trim().toString()) -> false
        passwordField.text!!.trim().toString() !=
          (findViewByIdCached(R.id.et_re_password) as TextInputEditText).text!!.trim().toString() -> false

        else -> (findViewByIdCached(R.id.tv_rule_uppercase) as TextView).isEnabled &&
          (findViewByIdCached(R.id.tv_rule_min_length) as TextView).isEnabled &&
          (findViewByIdCached(R.id.tv_rule_lowercase) as TextView).isEnabled &&
          (findViewByIdCached(R.id.tv_rule_symbol) as TextView).isEnabled &&
          (findViewByIdCached(R.id.tv_rule_digit) as TextView).isEnabled
      }
  }

  /**
   * Lays out step 0 and wires the Next and back-arrow clicks; it needs the inflated view, since
   * findViewByIdCached returns null without one.
   */
  private fun setupViews() {
    (findViewByIdCached(R.id.btn_next) as Button).isEnabled =
      !TextUtils.isEmpty((findViewByIdCached(R.id.et_first_name) as TextInputEditText).text!!.trim().toString()) &&
        !TextUtils.isEmpty((findViewByIdCached(R.id.et_last_name) as TextInputEditText).text!!.trim().toString())

    // Initial setup - show first step
    (findViewByIdCached(R.id.rl_name) as RelativeLayout).visibility = View.VISIBLE
    (findViewByIdCached(R.id.til_email) as TextInputLayout).visibility = View.GONE
    (findViewByIdCached(R.id.rl_password) as RelativeLayout).visibility = View.GONE
    (findViewByIdCached(R.id.rl_phone) as RelativeLayout).visibility = View.GONE
    (findViewByIdCached(R.id.tv_step_title) as TextView).text = getString(R.string.enter_sign_up_info)
    // The title view sits inside the toolbar, so it is found from the toolbar view rather than
    // from the cache.
    findViewByIdCached(R.id.toolbar)!!.findViewById<TextView>(R.id.tv_toolbar_title).text = getString(R.string.registration)
    (findViewByIdCached(R.id.btn_next) as Button).setOnClickListener {
      UiUtils.hideKeyboard(
        requireActivity(),
        findViewByIdCached(R.id.cl_root_view) as CoordinatorLayout
      )
      // Only the email step submits; every other step just advances through setStep(true).
      if (currentStep == 1 && isEmailStep) {
        // The inputs are read here on the main thread, before the worker thread starts.
        val email = (findViewByIdCached(R.id.et_email) as TextInputEditText).text!!.trim().toString()
        val password = (findViewByIdCached(R.id.et_password) as TextInputEditText).text!!.trim().toString()

        // Show progress dialog
        progressDialog?.show()

        // The token and dealer lookups block, so they run off the main thread
        Thread {
          // Both calls run on the worker thread. The token feeds the lookup by email, and both
          // results are captured for the UI-thread callbacks below.
          val accessToken = AuthConfig.fetchAccessToken()
          val dealerId = AuthConfig.getUserIdByEmail(email, accessToken, true)
          // If the fragment has lost its activity by the time the thread finishes, activity is
          // null and none of the following runs.
          activity?.runOnUiThread {
            sessionStore.saveToken(accessToken, true)
            // Registration is nested inside this observer, so it starts only after the language
            // response arrives, whether or not that response succeeded. A null LiveData skips
            // registration because of ?.observe.
            languageViewModel.getLanguages(CommonRequest(), false)
              ?.observe(viewLifecycleOwner) { response ->
                if (response?.isSuccess == true) {
                  val languages = response.languages
                  if (languages != null) {
                    // The safe cast skips saving languages when the host is not a LoginActivity.
                    val loginActivity = activity as? LoginActivity
                    loginActivity?.saveDefaultLanguage(languages)
                  }
                }
                // A new SignUpViewModel is built for each submission, with the same repository
                // setup as the other view models.
                SignUpViewModel(
                  ApiRepository(ApiService.Factory.create()),
                  getDataSource(),
                  this@SignUpFragment
                )
                  .registerAccount(
                    RegisterAccountRequest(
                      (findViewByIdCached(R.id.et_first_name) as TextInputEditText).text!!.trim()
                        .toString(),
                      (findViewByIdCached(R.id.et_last_name) as TextInputEditText).text!!.trim()
                        .toString(),
                      email,
                      deviceId = sessionStore.getDeviceId(),
                      dealerCode = dealerCode
                    ),
                    false
                  )
                  .observe(viewLifecycleOwner) { response ->
                    progressDialog!!.dismiss()
                    registerResponse = response
                    // Branches are checked in order. Case 1 needs both a non-blank token and a
                    // successful response; otherwise the first listed error is shown; otherwise
                    // the status description chooses a specific or a generic message. For example,
                    // a successful response with a blank token skips case 1 and falls through to
                    // the error and status checks.
                    when {
                      // case 1: registered with a user access token
                      !accessToken.isBlank() && response.isSuccess -> {
                        // A non-blank result from the email lookup marks the account as a dealer
                        // account, which chooses the dealer wording on the success screen.
                        isDealerAccount = !dealerId.isBlank()
                        proceedAfterRegistration(
                          email = email,
                          isDealer = isDealerAccount
                        )
                      }

                      // errors[0] below is reached only when the list is non-empty.
                      !response.errors.isEmpty() -> {
                        ConfirmDialog.Builder(requireActivity())
                          .setCancelable(false)
                          .setTitle(getString(R.string.error))
                          .setMessage(response.errors[0])
                          .setNegativeButton(getString(R.string.close), object : ConfirmDialog.DialogListener {
                            override fun onClick(dialog: AlertDialog) {
                              super.onClick(dialog)
                              // Closing the dialog returns to step 0: forceReset overrides the -1
                              // step applied first.
                              setStep(false, true)
                            }
                          })
                          .build()
                          .show()
                      }

                      // Compared as a raw status string; any other description falls through to
                      // the generic message.
                      response.statusDescription == "AccountNotAvailable" -> {
                        // case 2: account not available on register
                        showError(getString(R.string.account_not_available))
                      }

                      else -> {
                        showError(getString(R.string.invalid_error))
                      }
                    }
                  }
              }
          }
        }.start()
      } else {
        // Move to next step
        setStep(true)
      }
    }
    // Same rule as onBackRequested: leave the screen at step 0, otherwise go back one step.
    findViewByIdCached(R.id.toolbar)!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
      if (currentStep == 0) {
        returnToLogin()
      } else {
        setStep(false)
      }
    }
  }

  /**
   * Moves currentStep one step in the given direction, or to 0 when forceReset is set. It then
   * shows only that step's views, sets the title, recomputes Next from that step's inputs and
   * focuses its field with the keyboard. From step 1, setStep(false) gives 0, and setStep(false,
   * true) gives 0 from any step.
   */
  private fun setStep(
    isForward: Boolean,
    forceReset: Boolean = false
  ) {
    currentStep += if (isForward) 1 else -1
    if (forceReset) {
      // Applied after the increment, so the reset always wins.
      currentStep = 0
    }
    // Kept in sync here because the Next click requires both currentStep == 1 and isEmailStep.
    isEmailStep = currentStep == 1

    // Update UI based on current step
    when (currentStep) {
      0 -> {
        // First page
        (findViewByIdCached(R.id.rl_name) as RelativeLayout).visibility = View.VISIBLE
        (findViewByIdCached(R.id.til_email) as TextInputLayout).visibility = View.GONE
        (findViewByIdCached(R.id.rl_password) as RelativeLayout).visibility = View.GONE
        (findViewByIdCached(R.id.rl_phone) as RelativeLayout).visibility = View.GONE
        (findViewByIdCached(R.id.tv_step_title) as TextView).text = getString(R.string.enter_sign_up_info)
        (findViewByIdCached(R.id.btn_next) as Button).isEnabled =
          !TextUtils.isEmpty((findViewByIdCached(R.id.et_first_name) as TextInputEditText).text!!.trim().toString()) &&
            !TextUtils.isEmpty((findViewByIdCached(R.id.et_last_name) as TextInputEditText).text!!.trim().toString())
        UiUtils.showKeyboard(requireActivity(), findViewByIdCached(R.id.et_first_name) as TextInputEditText)
      }

      // On the email step, Next depends only on ErrorHelper.isValidEmail of the trimmed email.
      1 -> {
        // Email step
        (findViewByIdCached(R.id.rl_name) as RelativeLayout).visibility = View.GONE
        (findViewByIdCached(R.id.til_email) as TextInputLayout).visibility = View.VISIBLE
        (findViewByIdCached(R.id.rl_password) as RelativeLayout).visibility = View.GONE
        (findViewByIdCached(R.id.rl_phone) as RelativeLayout).visibility = View.GONE
        (findViewByIdCached(R.id.tv_step_title) as TextView).text = getString(R.string.enter_email)
        (findViewByIdCached(R.id.btn_next) as Button).isEnabled =
          ErrorHelper.isValidEmail((findViewByIdCached(R.id.et_email) as TextInputEditText).text!!.trim().toString())
        UiUtils.showKeyboard(requireActivity(), findViewByIdCached(R.id.et_email) as TextInputEditText)
      }
    }
  }

  /**
   * Public so callers can set the code; onViewCreated also uses it for the argument value.
   */
  fun setDealerCode(code: String) {
    this.dealerCode = code
  }

  /**
   * Adds one watcher per input. Each watcher recomputes Next from the fields its own check covers,
   * so the most recently edited field decides the button's state.
   */
  private fun bindTextWatchers() {
    // User Names
    (findViewByIdCached(R.id.et_first_name) as TextInputEditText).addTextChangedListener(object :
      TextWatcherAdapter() {
      // Both name watchers test both names, so clearing either one disables Next.
      override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        (findViewByIdCached(R.id.btn_next) as Button).isEnabled =
          !TextUtils.isEmpty((findViewByIdCached(R.id.et_first_name) as TextInputEditText).text!!.trim().toString()) &&
            !TextUtils.isEmpty((findViewByIdCached(R.id.et_last_name) as TextInputEditText).text!!.trim().toString())
      }
    })

    (findViewByIdCached(R.id.et_last_name) as TextInputEditText).addTextChangedListener(object :
      TextWatcherAdapter() {
      override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        (findViewByIdCached(R.id.btn_next) as Button).isEnabled =
          !TextUtils.isEmpty((findViewByIdCached(R.id.et_first_name) as TextInputEditText).text!!.trim().toString()) &&
            !TextUtils.isEmpty((findViewByIdCached(R.id.et_last_name) as TextInputEditText).text!!.trim().toString())
      }
    })

    // Email
    (findViewByIdCached(R.id.et_email) as TextInputEditText).addTextChangedListener(object :
      TextWatcherAdapter() {
      override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        (findViewByIdCached(R.id.btn_next) as Button).isEnabled =
          ErrorHelper.isValidEmail((findViewByIdCached(R.id.et_email) as TextInputEditText).text!!.trim().toString())
      }
    })

    // Password
    (findViewByIdCached(R.id.et_password) as TextInputEditText).addTextChangedListener(object :
      TextWatcherAdapter() {
      override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        // Delegates so that the rule views are refreshed together with the button.
        updatePasswordState()
      }
    })

    // Confirm Password
    (findViewByIdCached(R.id.et_re_password) as TextInputEditText).addTextChangedListener(object :
      TextWatcherAdapter() {
      // Repeats the button check from updatePasswordState but leaves the rule views alone, reading
      // them as the password watcher last set them.
      override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        (findViewByIdCached(R.id.btn_next) as Button).isEnabled = when {
          TextUtils.isEmpty((findViewByIdCached(R.id.et_password) as TextInputEditText).text!!.trim()
            .toString()) -> false

          TextUtils.isEmpty((findViewByIdCached(R.id.et_re_password) as TextInputEditText).text!!.trim()
            .toString()) -> false
          (findViewByIdCached(R.id.et_password) as TextInputEditText).text!!.trim()
            .toString() != (findViewByIdCached(R.id.et_re_password) as TextInputEditText).text!!.trim()
            .toString() -> false

          else -> (findViewByIdCached(R.id.tv_rule_uppercase) as TextView).isEnabled &&
            (findViewByIdCached(R.id.tv_rule_min_length) as TextView).isEnabled &&
            (findViewByIdCached(R.id.tv_rule_lowercase) as TextView).isEnabled &&
            (findViewByIdCached(R.id.tv_rule_symbol) as TextView).isEnabled &&
            (findViewByIdCached(R.id.tv_rule_digit) as TextView).isEnabled
        }
      }
    })

    // Phone
    (findViewByIdCached(R.id.et_phone_number) as EditText).addTextChangedListener(object :
      TextWatcherAdapter() {
      // Enables Next whenever the trimmed phone number is non-empty.
      override fun afterTextChanged(s: Editable?) {
        super.afterTextChanged(s)
        (findViewByIdCached(R.id.btn_next) as Button).isEnabled =
          !TextUtils.isEmpty((findViewByIdCached(R.id.et_phone_number) as EditText).text.trim().toString())
      }
    })
  }

  /**
   * The rule result is stored in the view's enabled flag, which updatePasswordState and the
   * confirm-password watcher read back.
   */
  private fun setRuleEnabled(enabled: Boolean, ruleView: TextView) {
    ruleView.isEnabled = enabled
  }

  /**
   * Passes straight through to showSuccessScreen.
   */
  private fun proceedAfterRegistration(
    email: String,
    isDealer: Boolean
  ) {
    showSuccessScreen(email, isDealer)
  }

  fun showSuccessScreen(
    email: String,
    isDealer: Boolean
  ) {
    val successFragment = SuccessFragment()
    if (isDealer) {
      successFragment.arguments = bundleOf(
        IntentKeys.titleKey to getString(R.string.success_dealer_account_title),
        IntentKeys.descriptionKey to getString(R.string.success_dealer_account_message),
        "button_text" to getString(R.string.done)
      )
    } else {
      successFragment.arguments = bundleOf(
        IntentKeys.titleKey to getString(R.string.check_inbox),
        IntentKeys.descriptionKey to getString(R.string.reset_password_done_message) + " " + email,
        "button_text" to getString(R.string.done)
      )
    }
    // Back on the success screen runs this fragment's returnToLogin.
    successFragment.setBackPressAction {
      returnToLogin()
    }
    (activity as? LoginActivity)?.let { loginActivity ->
      UiUtils.hideKeyboard(
        loginActivity,
        findViewByIdCached(R.id.cl_root_view) as CoordinatorLayout
      )
      // Replaces the container content with the success screen; when the host is not a
      // LoginActivity, no navigation happens.
      loginActivity.replaceFragment(
        loginActivity.getContainerId(),
        successFragment,
        false
      )
    }
  }

  /**
   * Order: dealer code from the arguments, the view models, the key-store wrapper, then view setup
   * and text watchers, and last the back-press registration.
   */
  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    // A missing argument keeps the current dealerCode.
    arguments?.getString("dealer_code_key")?.let { code ->
      setDealerCode(code)
    }

    languageViewModel = LoginViewModel(
      ApiRepository(ApiService.Factory.create()),
      getDataSource(),
      this@SignUpFragment
    )
    accountViewModel = ProfileViewModel(
      ApiRepository(ApiService.Factory.create()),
      getDataSource(),
      this@SignUpFragment
    )
    securePrefs = KeyStoreHelper()
    // Loads the wrapper stored under "MBCD_cipher_text_wrapper" in the private preferences file
    // "MBCD_biometrics_prefs"; the result may be null.
    biometricPrefs = securePrefs.loadCipherTextWrapper(
      requireActivity(),
      "MBCD_biometrics_prefs",
      Context.MODE_PRIVATE,
      "MBCD_cipher_text_wrapper"
    )
    setupViews()
    bindTextWatchers()

    (requireActivity() as LoginActivity).setBackPressListener(this)
  }

  /**
   * Called by LoginActivity on back press: leave the screen at step 0, otherwise go back one step.
   */
  override fun onBackRequested() {
    if (currentStep == 0) {
      returnToLogin()
    } else {
      setStep(false)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflates without attaching; the fragment framework adds the view to the container.
    return inflater.inflate(
      com.octo.mbcd.consumer.R.layout.fragment_sign_up,
      container,
      false
    )
  }

  /**
   * Gives empty bodies for all three TextWatcher callbacks, so the watchers above override only
   * afterTextChanged, and their super calls do nothing.
   */
  abstract class TextWatcherAdapter : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {}
  }

  override fun clearViewCache() {
    viewCache7.clear()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Clearing here means that lookups after the view is recreated find views in the new
    // hierarchy, not the destroyed one.
    clearViewCache()
  }
  /**
   * Maps a view id to the view found for it in the current hierarchy.
   */
  var viewCache7 = mutableMapOf<Int, View>()
  /**
   * Returns the cached view, or looks the id up on the current view and caches the result. When
   * there is no view or the id is not found, it returns null without caching, so a later call
   * tries again.
   */
  fun findViewByIdCached(id: Int): View? {
    var cached = viewCache7[id]
    if (cached == null) {
      cached = view?.findViewById(id) ?: return null
      viewCache7[id] = cached
    }
    return cached
  }
}
