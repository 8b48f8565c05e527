package biometric

import androidx.biometric.BiometricPrompt

/**
 * Holds the prompt description BiometricAuthenticator.showPrompt built for the caller's last prompt.
 */
class BiometricPromptInfo {
    /**
     * Null until a prompt has been built.
     */
    var info: BiometricPrompt.PromptInfo? = null
}
