/*
 * Encrypts, decrypts and deletes named tokens in a cipher store, scoping each entry to the
 * signed-in user. Each operation first resolves a user id through fetchUserId, which chooses a
 * lookup by auth token kind. It then combines that id with the token name to form the storage key.
 * Failures become keystore error types, so callers see one error family per operation.
 */
package app.keys

import android.content.Context
import androidx.datastore.preferences.core.edit
import app.keys.KeystoreCipher.KeyStoreHelper.dataStore
import app.error.FetchUserIdError as FetchingUserIdException
import app.error.KeyStoreError
import app.error.LoadTokenError
import app.error.RemoveTokenError
import app.error.RequestingError
import app.error.StoreTokenError
import app.util.fetchAuthToken
import app.util.toRequestError
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.AuthApi
import com.amazon.sidewalk.internal.api.ResponseParser
import com.amazon.sidewalk.internal.api.RingClientsResponseParser
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.internal.api.token.AuthToken

class SidewalkAccountManager(
    val context: Context,
    val service: AuthApi,
    val ringClientsAPIService: RingClientsApiService,
    val authProvider: SidewalkAuthProvider,
    val logger: SidewalkLogging,
) {
    /**
     * Created on first access rather than when the manager is built.
     */
    internal val preferences by lazy {
        KeystoreCipher(context)
    }

    private fun wrapError(thrown: Throwable): RequestingError = thrown.toRequestError()

    // Errors that already are a KeyStoreError pass through unchanged; anything else is wrapped.
    private fun toStoreError(thrown: Throwable): KeyStoreError =
        if (thrown is KeyStoreError) thrown else StoreTokenError { thrown }

    private fun toLoadError(thrown: Throwable): KeyStoreError =
        if (thrown is KeyStoreError) thrown else LoadTokenError { thrown }

    private fun toRemoveError(thrown: Throwable): KeyStoreError =
        if (thrown is KeyStoreError) thrown else RemoveTokenError { thrown }

    /**
     * If fetchUserId fails, the write stops before anything is encrypted, and the failure is
     * reported through toStoreError.
     */
    suspend fun storeEncrypted(tokenName: String, tokenValue: ByteArray) {
        try {
            preferences.encrypt(combineKey(tokenName, fetchUserId()), tokenValue)
        } catch (e: Throwable) {
            throw toStoreError(e)
        }
    }

    suspend fun loadEncrypted(tokenName: String): ByteArray =
        try {
            preferences.decrypt(combineKey(tokenName, fetchUserId()))
        } catch (e: Throwable) {
            throw toLoadError(e)
        }

    /**
     * Deletes this user's iv and data entries for the token straight from the data store, without
     * going through the cipher.
     */
    suspend fun removeStored(tokenName: String) {
        try {
            val userId = fetchUserId()
            preferences.context.dataStore.edit(RemoveTokenAction(combineKey(tokenName, userId)))
        } catch (e: Throwable) {
            throw toRemoveError(e)
        }
    }

    suspend fun fetchUserId(): String {
        return try {
            // Amazon tokens whose access token starts with Atza, in any letter case, use
            // fetchProfile, and other Amazon tokens use getTokenInfo; in both cases the id is read
            // from component2 of the result.
            when(val token = fetchAuthToken(authProvider)) {
                is AuthToken.Amazon -> if (token.accessToken.startsWith("Atza", ignoreCase = true)) {
                    val response = service.fetchProfile(token.headerValue)
                    val result = with(ResponseParser) { response.parseResponse() }
                    result.component2().userId
                } else {
                    val response = service.getTokenInfo(token.headerValue)
                    val result = with(ResponseParser) { response.parseResponse() }
                    result.component2().userId
                }
                is AuthToken.Ring -> {
                    val response = ringClientsAPIService.fetchProfile(token.headerValue)
                    val result = with(RingClientsResponseParser) { response.parseResponse() }
                    "r.${result.component2().profile.id}"
                }
            }
        } catch (e: Throwable) {
            // Every failure, including one from fetching the auth token itself, is logged and then
            // rethrown as FetchingUserIdException wrapping the request error.
            logger.log(SidewalkLogLevel.ERROR, "Fetch user ID failed, e=$e")
            throw FetchingUserIdException { wrapError(e) }
        }
    }
}
