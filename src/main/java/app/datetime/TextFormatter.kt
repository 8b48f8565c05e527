/*
 * Encrypts and decrypts strings with an AES-256 GCM key kept in the Android Keystore under a fixed
 * alias. encrypt and decrypt each call ensureKey first, which creates the key on first use.
 * encrypt returns Base64 ciphertext and IV joined by a comma, and decrypt splits that form apart
 * again. format and encode only forward to them. Failures are printed and turn into an empty
 * string, so an empty result from decrypt can mean either failure or empty plaintext.
 */
package app.datetime

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class TextFormatter {

    companion object Companion {
        private const val ALIAS = "15b72537-264c-40c5-8904-122a9d8fddd6"

        private fun createKey() {

            // Because randomized encryption is required, callers can't supply an IV; the keystore
            // generates one for each encryption.
            val keySpec =
                KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build()

            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            keyGenerator.init(keySpec)
            keyGenerator.generateKey()
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
        }

        fun ensureKey() {

            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            // A key is created only when the alias is missing, so an existing key, and the data
            // encrypted with it, stays usable.
            if (!keyStore.isKeyEntry(ALIAS)) {
                Log.d("EncryptionUtils", "Key not found, creating....")
                createKey()
                Log.d("EncryptionUtils", "Key created")
            } else { Log.d("EncryptionUtils", "Key found") }
        }

        fun decrypt(encryptedData: String): String {

            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                ensureKey()

                keyStore.getEntry(ALIAS, null)?.let {
                    val secretKeyEntry = it as KeyStore.SecretKeyEntry
                    val secretKey = secretKeyEntry.secretKey
                    // Destructuring needs at least two parts: input without a comma throws, is
                    // caught and yields an empty string, while parts after the second are ignored.
                    val (cipherText, iv) = encryptedData.split(",")
                    // The tag length is given in bits; if the data or IV differ from what
                    // encryption produced, doFinal fails authentication and the catch returns an
                    // empty string.
                    val spec = GCMParameterSpec(128, Base64.decode(iv, Base64.DEFAULT))
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
                    val decryptedBytes = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT))
                    return String(decryptedBytes, UTF_8)
                }
                // A missing key entry also yields an empty string.
                return ""
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
        }

        /** The readable form of a value stored encrypted, such as a cached profile's e-mail. */
        fun format(storedData: String): String = decrypt(storedData)

        /** The stored (encrypted) form of a value, as encrypt gives it. */
        fun encode(rawData: String): String = encrypt(rawData)

        fun encrypt(rawData: String): String {

            try {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                ensureKey()

                val secretKey = (keyStore.getEntry(ALIAS, null) as KeyStore.SecretKeyEntry).secretKey
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, secretKey)

                val params = cipher.doFinal(rawData.toByteArray(UTF_8))
                // The IV is read after init because the keystore picked it then; it differs on
                // each call, so the same plaintext gives different outputs.
                val iv = cipher.iv

                val cipher2 = Base64.encodeToString(params, Base64.DEFAULT)
                // Default Base64 output has line breaks; stripping them keeps the stored value on
                // one line, and Base64.decode still reads it.
                val cipher3 = cipher2.replace("\n", "", false)
                val iv2 = Base64.encodeToString(iv, Base64.DEFAULT)
                val iv3 = iv2.replace("\n", "", false)

                // The stored form is ciphertext, then a comma, then the IV, which is the order
                // decrypt expects.
                return "$cipher3,$iv3"

            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
        }
    }
}
