/*
 * Encrypts bytes with an AES/CBC/PKCS7 key held in AndroidKeyStore and keeps the IV and ciphertext
 * as strings in a preferences DataStore, keyed by the alias. encrypt generates the key, encrypts,
 * and persists both values. decrypt reads them back through TaggedFlow, fetches the key by
 * the same alias, and reverses the operation. So decrypt for an alias only works after encrypt has
 * run for it.
 */
package app.keys

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.annotation.RequiresApi
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import app.error.LoadTokenError
import app.util.HexByteFormatter
import kotlinx.coroutines.flow.firstOrNull
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class KeystoreCipher(internal val context: Context) {

    /**
     * The companion holds one Cipher, KeyStore and KeyGenerator shared by every instance, each
     * built on first use.
     */
    internal companion object KeyStoreHelper {
        val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
            name = "key_store_pref"
        )

        /**
         * Both encrypt and decrypt call init on this shared cipher before use, so no mode or IV
         * carries over between calls.
         */
        internal val cipherLazy = lazy { this.createCipher() }
        private val cipher: Cipher by cipherLazy
        private fun createCipher(): Cipher {
            return Cipher.getInstance(
                KeyProperties.KEY_ALGORITHM_AES + "/" +
                        KeyProperties.BLOCK_MODE_CBC + "/" +
                        KeyProperties.ENCRYPTION_PADDING_PKCS7
            )
        }

        private val keyStoreLazy = lazy { this.loadKeyStore() }
        private val keyStore: KeyStore by keyStoreLazy
        private fun loadKeyStore(): KeyStore {
            val keyStoreInstance = KeyStore.getInstance("AndroidKeyStore")
            // AndroidKeyStore must be loaded, here with no parameters, before getEntry can be
            // called on it.
            keyStoreInstance.load(null)
            return keyStoreInstance
        }

        internal val keyGeneratorLazy = lazy { this.createKeyGenerator() }
        private val keyGenerator: KeyGenerator by keyGeneratorLazy
        private fun createKeyGenerator(): KeyGenerator {
            return KeyGenerator
                .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        }

        /**
         * Every call generates a new key stored under the alias. Because randomized encryption is
         * required, the provider picks the IV at encrypt time instead of the caller.
         */
        @RequiresApi(Build.VERSION_CODES.M)
        fun createKey(keyAlias: String): SecretKey {
            val keyGenParams = KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(true)
                .build()

            keyGenerator.init(keyGenParams)
            return keyGenerator.generateKey()
        }

        fun missingKeyError(keyAlias: String): Throwable {
            return Throwable("IV/Data are not found by given keyAlias: $keyAlias")
        }
    }

    suspend fun encrypt(keyAlias: String, input: ByteArray?): ByteArray {
        val secretKey: SecretKey = createKey(keyAlias)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        // The IV exists only after init. It is kept because CBC decryption needs the same IV.
        val iv = cipher.iv
        val encryptedData = cipher.doFinal(input)

        // Both values are written as strings under the same keys that EncryptedEntryCollector later
        // parses.
        context.dataStore.edit { settings: MutablePreferences ->
            settings[stringPreferencesKey("${keyAlias}.iv")] =
                iv.joinToString(separator = "", transform = HexByteFormatter)
            settings[stringPreferencesKey("${keyAlias}.data")] =
                encryptedData.joinToString(separator = "", transform = HexByteFormatter)
        }

        return encryptedData
    }

    suspend fun decrypt(keyAlias: String): ByteArray {
        val data = context.dataStore.data
        // Only the first snapshot is used. If the flow ends without a pair, the error branch below
        // runs.
        TaggedFlow(data, keyAlias).firstOrNull()
            ?.let {
                val (iv, encryptedData) = it
                // The cast throws if the alias holds no secret-key entry.
                val secretKeyEntry = keyStore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry
                val secretKey = secretKeyEntry.secretKey
                val spec = IvParameterSpec(iv)
                // The decrypt mode uses the stored IV, matching the one the provider chose during
                // encrypt.
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
                return cipher.doFinal(encryptedData)
            }
            ?: throw LoadTokenError {
                missingKeyError(keyAlias)
            }

    }
}
