/*
 * Manages one AES-GCM key per alias in the Android Keystore and produces ciphers and encrypted
 * values from it. The getEncryptCipher method loads or creates the key and returns a cipher set up
 * to encrypt. Because the key requires user authentication, that cipher is meant to go through a
 * biometric prompt before encrypt uses it. Results are kept as CipherTextWrapper, which
 * loadCipherTextWrapper reads back from SharedPreferences as JSON.
 */
package biometric

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.gson.Gson
import java.nio.charset.Charset
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

class KeyStoreHelper {
    private val keySize = 256
    private val keyStoreProvider = "AndroidKeyStore"
    private val blockMode = "GCM"
    private val encryptionPadding = "NoPadding"
    private val algorithm = "AES"

    private fun getOrCreateSecretKey(keyName: String): SecretKey {
        val keyStore = KeyStore.getInstance(keyStoreProvider)

        // The Android Keystore must be loaded, with no input stream, before any key lookup.
        keyStore.load(null)

        // A key already stored under this name is reused, so only the first call for an alias
        // generates one.
        val secretKey = keyStore.getKey(keyName, null)

        return if (secretKey != null) {
            secretKey as SecretKey
        } else {
            val builder = KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)

            builder.setBlockModes(blockMode)
            builder.setEncryptionPaddings(encryptionPadding)
            builder.setKeySize(keySize)
            // Every use of the key then needs a fresh user authentication, which is why the cipher
            // is passed through a BiometricPrompt CryptoObject.
            builder.setUserAuthenticationRequired(true)

            val keyGenerator = KeyGenerator.getInstance(
                    algorithm,
                    keyStoreProvider
            )
            val keyGenParams: KeyGenParameterSpec = builder.build()

            keyGenerator.init(keyGenParams)

            return keyGenerator.generateKey()
        }

    }

    fun encrypt(plainText: String, cipher: Cipher): CipherTextWrapper {

        val bytes = plainText.toByteArray(Charset.forName("UTF-8"))
        // The cipher must be an encrypt cipher authorised by a successful prompt, since the key
        // requires authentication.
        val cipherText = cipher.doFinal(bytes)

        // In GCM mode the IV is picked during init, so it is read from the cipher and stored with
        // the ciphertext for later decryption.
        return CipherTextWrapper(cipherText, cipher.iv)
    }

    fun loadCipherTextWrapper(
            context: Context,
            fileName: String,
            mode: Int,
            prefKey: String
    ): CipherTextWrapper? {

        val prefs = context.getSharedPreferences(fileName, mode)
        // A missing key falls back to an empty string before parsing.
        val json = prefs.getString(prefKey, "")

        return Gson().fromJson(json, CipherTextWrapper::class.java)
    }

    fun getEncryptCipher(keyName: String): Cipher {
        val cipher: Cipher = createCipherInstance()
        val secretKey: SecretKey = getOrCreateSecretKey(keyName)

        // No IV is passed, so the keystore generates one; each returned cipher has its own IV.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        return cipher
    }

    private fun createCipherInstance(): Cipher {
        // The transformation is "AES/GCM/NoPadding".
        val cipherTransformation = algorithm + "/" + blockMode + "/" + encryptionPadding

        return Cipher.getInstance(cipherTransformation)
    }

    companion object {
        const val BIOMETRIC_ALIAS = "secret_Key_here"
    }
}
