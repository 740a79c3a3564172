/*
 * Generates keystore keys for encryption and decryption in CBC mode with PKCS7 padding, and hands
 * out one shared cipher.
 */
package app.keys

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.keys.KeystoreCipher.KeyStoreHelper.cipherLazy
import app.keys.KeystoreCipher.KeyStoreHelper.keyGeneratorLazy
import javax.crypto.Cipher
import javax.crypto.SecretKey

object KeyStoreHelper {
    fun createKey(keyId: String): SecretKey {
        val keySpec = KeyGenParameterSpec.Builder(
            keyId,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
        }.build()

        val keyGenerator = keyGeneratorLazy.value
        keyGenerator.init(keySpec)
        return keyGenerator.generateKey()
    }

    /**
     * Every call returns the same Cipher instance, so callers must init it before each use.
     */
    fun getCipher(): Cipher {
        return cipherLazy.value
    }
}
