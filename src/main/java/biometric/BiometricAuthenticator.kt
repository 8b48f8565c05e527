/*
 * Builds and shows AndroidX BiometricPrompt dialogs whose success unlocks an encrypt cipher from
 * KeyStoreHelper. The authenticate method gets the cipher, builds the prompt and its info through
 * the two factory methods, wraps the cipher in a CryptoObject and shows the dialog. The showPrompt
 * method does the same inline with Kotlin lambdas and can let the device PIN replace the
 * biometric. Callbacks run on the activity's main executor. In the authenticate path,
 * PromptCallback logs each event and forwards errors and successes to the caller's TwoArgFunction
 * and Callback1.
 */
package biometric

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import app.function.Callback1
import app.function.TwoArgFunction
import javax.crypto.Cipher

class BiometricAuthenticator {

    companion object {
        private val TAG: String = BiometricAuthenticator::class.java.simpleName

        fun createBiometricPrompt(
                activity: AppCompatActivity,
                processSuccess: Callback1<BiometricPrompt.AuthenticationResult, Unit>,
                processError: TwoArgFunction<Int, CharSequence, Unit>
        ): BiometricPrompt {
            // The main executor makes every callback run on the UI thread, so the caller's
            // handlers may touch views directly.
            val executor = ContextCompat.getMainExecutor(activity)

            val callback = PromptCallback(processError, processSuccess)

            return BiometricPrompt(activity, executor, callback)
        }

        fun createPromptInfo(
                title: String,
                subTitle: String,
                description: String,
                isConfirmationRequired: Boolean,
                negativeButtonString: String
        ): BiometricPrompt.PromptInfo {

            // Device credential is never enabled here, so the negative button text is what lets
            // the user dismiss the prompt.
            val builder= BiometricPrompt.PromptInfo.Builder()

            builder.setTitle(title)
            builder.setSubtitle(subTitle)
            builder.setDescription(description)
            builder.setConfirmationRequired(isConfirmationRequired)
            builder.setNegativeButtonText(negativeButtonString)

            return builder.build()
        }

        fun authenticate(
                activity: AppCompatActivity?,
                keyStoreHelper: KeyStoreHelper?,
                biometricTitle: String,
                biometricDescription: String,
                textButton: String,
                isConfirmationRequired: Boolean,
                processSuccess: Callback1<BiometricPrompt.AuthenticationResult, Unit>,
                processError: TwoArgFunction<Int, CharSequence, Unit>
        ) {

            // Both nullable arguments are asserted non-null, so a null throws NullPointerException
            // before any prompt is built or shown.
            val cipher: Cipher = keyStoreHelper!!.getEncryptCipher(KeyStoreHelper.BIOMETRIC_ALIAS)
            val biometricPrompt = createBiometricPrompt(activity!!, processSuccess, processError)
            // The subtitle is always empty on this path; only the title, description, button text
            // and confirmation flag come from the caller.
            val promptInfo = createPromptInfo(biometricTitle, "", biometricDescription, isConfirmationRequired, textButton)
            // Wrapping the cipher ties the prompt to the key, so the success result carries this
            // cipher, now usable for encryption.
            val cryptoObject = BiometricPrompt.CryptoObject(cipher)

            biometricPrompt.authenticate(promptInfo, cryptoObject)
        }

        /**
         * Shows the prompt with a cipher from KeyStoreHelper, so a success result carries an
         * authorised CryptoObject. allowDeviceCredential lets the device PIN stand in for the
         * biometric, and its result carries no CryptoObject; without it the prompt has the
         * negative button.
         */
        fun showPrompt(
                activity: AppCompatActivity,
                promptInfo: BiometricPromptInfo,
                title: String,
                description: String,
                negativeButtonText: String,
                allowDeviceCredential: Boolean,
                onSuccess: (BiometricPrompt.AuthenticationResult) -> Unit,
                onError: (Int, CharSequence) -> Unit
        ) {
            val builder = BiometricPrompt.PromptInfo.Builder()
            builder.setTitle(title)
            builder.setDescription(description)
            if (allowDeviceCredential) {
                builder.setDeviceCredentialAllowed(true)
            } else {
                builder.setNegativeButtonText(negativeButtonText)
            }
            // The built info is written into the caller's holder and read back below, so the
            // holder keeps the info of the last prompt shown.
            promptInfo.info = builder.build()

            val cipher: Cipher = KeyStoreHelper().getEncryptCipher(KeyStoreHelper.BIOMETRIC_ALIAS)
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    onError(errorCode, errString)
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    onSuccess(result)
                }
            }
            val prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), callback)
            // A device credential cannot authorise the per-use biometric key, so that prompt
            // carries no cipher.
            if (allowDeviceCredential) prompt.authenticate(promptInfo.info!!)
            else prompt.authenticate(promptInfo.info!!, BiometricPrompt.CryptoObject(cipher))
        }

        /**
         * Adapts the caller's TwoArgFunction and Callback1 to BiometricPrompt's callback, adding a
         * debug log line for each event.
         */
        private class PromptCallback(
                private val processError: TwoArgFunction<Int, CharSequence, Unit>,
                private val processSuccess: Callback1<BiometricPrompt.AuthenticationResult, Unit>
        ) : BiometricPrompt.AuthenticationCallback() {

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                Log.d(TAG, "errorCode: $errorCode - $errString")
                // Logs the negative-button constant next to the error code, so a dismissal through
                // the button can be spotted in the log.
                Log.d(TAG, "ERROR_NEGATIVE_BUTTON: ${BiometricPrompt.ERROR_NEGATIVE_BUTTON}")

                processError.invoke2(errorCode, errString)
            }

            /**
             * A rejected attempt only logs and calls neither caller function, so the caller hears
             * only of the final error or success.
             */
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()

                Log.d(TAG, "User biometric rejected!")
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)

                Log.d(TAG, "Authentication is successful")

                processSuccess.invoke(result)
            }
        }
    }
}
