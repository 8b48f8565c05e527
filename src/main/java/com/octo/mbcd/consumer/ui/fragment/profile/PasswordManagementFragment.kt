/*
 * Builds the password-management screen and handles fingerprint sign-in. onViewCreated gives
 * BaseFragment the root layout and toolbar, then wires the two rows. The change-password row opens
 * ChangePasswordFragment in MainActivity. The fingerprint row runs a biometric prompt. On success
 * it encrypts the saved password with the prompt's cipher and stores the account through
 * LoginViewModel. An error shows the code and message as a toast.
 */
package com.octo.mbcd.consumer.ui.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import app.function.TwoArgFunction
import biometric.BiometricAuthenticator
import biometric.KeyStoreHelper
import com.google.gson.Gson
import com.octo.mbcd.consumer.R
import com.octo.mbcd.consumer.api.ApiRepository
import com.octo.mbcd.consumer.api.ApiService
import com.octo.mbcd.consumer.roomdatabase.entities.AccountBiometricEntity
import com.octo.mbcd.consumer.ui.activity.MainActivity
import com.octo.mbcd.consumer.ui.fragment.BaseFragment
import com.octo.mbcd.consumer.ui.view.AccountView
import com.octo.mbcd.consumer.ui.view.ModalToolbar
import viewmodel.LoginViewModel

/**
 * Password management screen of the account: its rows open the change-password screen and turn
 * fingerprint sign-in on.
 */
class PasswordManagementFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.password_management_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Root layout and toolbar are handed over before super.onViewCreated, which runs after
        // them.
        setRootLayout(view.findViewById<LinearLayout>(R.id.root_ll))
        setToolbar(view.findViewById<ModalToolbar>(R.id.toolbar))
        super.onViewCreated(view, savedInstanceState)

        // The row's title is set in code from a string resource.
        val row = view.findViewById<AccountView>(R.id.change_password_row)
        row.titleText = getString(R.string.change_password)
        row.setOnClickListener {
            (activity as? MainActivity)?.showFragment(ChangePasswordFragment(), true)
        }
        view.findViewById<AccountView>(R.id.fingerprint_row).setOnClickListener { turnOnFingerprint() }
    }

    /**
     * Once the prompt accepts the finger, stores the account LoginFragment offers fingerprint
     * sign-in for: the e-mail, the password as the preferences keep it (encrypted, read back with
     * TextFormatter.decrypt) and that password encrypted by the prompt's cipher.
     */
    private fun turnOnFingerprint() {
        // The same helper is given to the prompt and then used to encrypt, together with the
        // cipher that the successful prompt returns in its CryptoObject.
        val keyStoreHelper = KeyStoreHelper()
        BiometricAuthenticator.authenticate(
            activity as AppCompatActivity,
            keyStoreHelper,
            getString(R.string.biometric_title),
            getString(R.string.biometric_description),
            getString(R.string.close),
            false,
            { result: BiometricPrompt.AuthenticationResult ->
                val password = sessionStore.password!!
                // The encrypted result is turned into JSON by Gson, so it is stored as one string
                // field.
                val encryption = keyStoreHelper.encrypt(password, result.cryptoObject!!.cipher!!)
                // A new LoginViewModel is built for this save only.
                LoginViewModel(ApiRepository(ApiService.create()), router, this).saveBiometric(
                    AccountBiometricEntity(sessionStore.getDecryptedEmail(), password, Gson().toJson(encryption))
                )
            },
            object : TwoArgFunction<Int, CharSequence, Unit> {
                // Prompt errors and cancellations show the code and the system's message as a
                // short toast. Nothing is saved in that case.
                override fun invoke2(errorCode: Int, errString: CharSequence) {
                    Toast.makeText(requireActivity(), "${getString(R.string.error_code_colon)} $errorCode - $errString", Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    /**
     * The toolbar is laid out in the screen's own layout and not over the content.
     */
    override fun isOverlayToolbar(): Boolean = false
}
