/*
 * Drives the phone-number step of login. The Continue button stays enabled only while the trimmed
 * number is non-empty, and a tap joins the picker's country code with the number and sends it
 * through ProfileViewModel.setPhoneNumber. The reply is observed with the view's lifecycle, and on
 * success LoginActivity.validateSession is called. Back, from the toolbar button or from
 * LoginActivity through the registered BackPressListener, pops this fragment by its class-name tag
 * and hides the activity's content.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.bundleOf
import androidx.lifecycle.LiveData
import app.datetime.ConfirmDialog as ProgressDialog
import app.datetime.UiUtils
import com.hbb20.CountryCodePicker
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.api.requestobject.CommonResponse
import com.octo.mbcd.consumer.api.requestobject.SetPhoneNumberRequest
import com.octo.mbcd.consumer.ui.activity.LoginActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import viewmodel.LoginViewModel
import viewmodel.ProfileViewModel

/**
 * Collects a phone number during login for the account given by email and saves it when
 * accessToken is not blank. The constructor keeps both in the arguments bundle, so the screen can
 * be rebuilt after a rotation or a process restore.
 */
class InputPhoneNumberLoginFragment() : BaseFragment(), LoginActivity.BackPressListener {
    constructor(email: String, accessToken: String) : this() {
        arguments = bundleOf("email" to email, "accessToken" to accessToken)
    }

    /**
     * Both getters read the bundle on each access and throw if it is missing or lacks the key, so
     * the fragment must be created with the two-argument constructor or given an equal bundle.
     */
    private val email: String get() = requireArguments().getString("email")!!
    private val accessToken: String get() = requireArguments().getString("accessToken")!!

    /**
     * Gives empty implementations of all three callbacks, so the anonymous subclass below
     * overrides only afterTextChanged.
     */
    abstract class SimpleTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {}

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    // params ==>>

    private val tag: String = InputPhoneNumberLoginFragment::class.java.simpleName
    private var verifyViewModel: LoginViewModel? = null
    private var phoneViewModel: ProfileViewModel? = null


    // native lifecycle ==>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_input_phone_number_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        verifyViewModel = LoginViewModel(ApiRepository(ApiService.Factory.create()), router, this)
        phoneViewModel = ProfileViewModel(ApiRepository(ApiService.Factory.create()), router, this)
        this.setupViews()
        this.attachPhoneTextWatcher()

        (requireActivity() as LoginActivity).setBackPressListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onBackRequested() {
        this.navigateBackToLogin()
    }

    override fun isOverlayToolbar(): Boolean {
        return false
    }

    // views ==>

    private fun setupViews() {
        val btnContinue: Button = requireView().findViewById(R.id.continue_button)
        // Sets the initial state from the current text; for input "  " the trimmed text is empty
        // and the button starts disabled.
        btnContinue.isEnabled = !TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.et_phone_number).text.trim().toString())

        requireView().findViewById<View>(R.id.phone_container).findViewById<TextView>(R.id.phone_title).text = getString(R.string.registration)
        btnContinue.setOnClickListener { this.onContinueClick(it) }
        requireView().findViewById<View>(R.id.phone_container).findViewById<ImageView>(R.id.back_button).setOnClickListener { this.onBackClick(it) }
    }

    private fun attachPhoneTextWatcher() {
        requireView().findViewById<EditText>(R.id.et_phone_number).addTextChangedListener(object: SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
                val btnContinue: Button = requireView().findViewById(R.id.continue_button)
                // Recomputes the same rule after every edit, so typing the first non-space
                // character enables Continue and clearing the field disables it again.
                btnContinue.isEnabled = !TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.et_phone_number).text.trim().toString())
            }
        })
    }

    // click listeners ==>>

    private fun onBackClick(view: View) {
        this.navigateBackToLogin()
    }

    private fun navigateBackToLogin() {
        // The tag is this class's simple name, so the pop matches only if the fragment was added
        // under that same tag.
        this.popFragmentByTag(InputPhoneNumberLoginFragment::class.java.simpleName)
        (requireActivity() as LoginActivity).setContentVisible(false)
    }

    private fun onContinueClick(view: View) {
        UiUtils.hideKeyboard(requireActivity(), requireView().findViewById<CoordinatorLayout>(R.id.cl_root_view))
        val ccp: CountryCodePicker = requireView().findViewById(R.id.country_picker)
        val phoneEdit: EditText = requireView().findViewById(R.id.et_phone_number)
        // Country code "33" and typed text " 612345678 " give "+33612345678"; only leading and
        // trailing whitespace is removed.
        val mobile = "+"+ccp.selectedCountryCode + phoneEdit.text!!.trim()
        Log.d(tag, "phoneNumber: $mobile")

        val progressDialog: ProgressDialog? = progressDialog

        // If accessToken is blank, no request is sent and no loader is shown.
        if (!accessToken.isBlank()) {
            progressDialog?.show()
            val setPhoneNumberRequest: SetPhoneNumberRequest = SetPhoneNumberRequest(email, mobile)
            val phoneNumberLiveData: LiveData<CommonResponse>? = phoneViewModel?.setPhoneNumber(setPhoneNumberRequest, email)
            // Each tap observes a new LiveData, and its observer stops when the view is destroyed.
            phoneNumberLiveData?.observe(viewLifecycleOwner, this::onPhoneNumberSaved)
        }
    }

    private fun onPhoneNumberSaved(commonResponse: CommonResponse) {
        val progressDialog: ProgressDialog? = progressDialog
        // The dialog is dismissed before the result is checked, so it closes on both success and
        // failure; the !! requires progressDialog to be non-null when the reply arrives.
        progressDialog!!.dismiss()

        val isSuccess: Boolean = commonResponse.isSuccess
        // On failure nothing else happens, and the user stays on this screen to try again.
        if (isSuccess) {
            val loginActivity: LoginActivity? = activity as? LoginActivity
            loginActivity?.validateSession()
        }
    }
}
