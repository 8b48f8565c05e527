/*
 * Holds encrypted bytes together with the IV needed to decrypt them.
 */
package biometric

data class CipherTextWrapper(val cipherText: ByteArray, val initializationVector: ByteArray)
