/*
 * Resolves Sidewalk auth material for a device from a local AuthStore and falls back to a network
 * fetch when the store misses. Every lookup first hashes the current access token with SHA-256,
 * and that hash is passed with every store read and write. On a miss, fetchAuthMaterials is called
 * and its grouped result either replaces the store or is merged into it. The same lookup then runs
 * once more before an error is thrown.
 */
package app.norveto

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.error.InvalidSmsnLengthError
import app.error.SidewalkIdNotFoundError
import app.error.TxIdNotFoundError
import app.error.AuthMaterialSyncError
import app.util.DeviceIdStore
import app.util.fetchAuthToken
import app.util.hexToByteString
import app.util.isHexIdentifier
import app.util.toRequestError
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.authmaterials.AuthMaterialsRequest
import com.amazon.sidewalk.internal.api.authmaterials.AuthMaterialsRequest.AuthMaterialRequest
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import crypto.util.Sha256Utils
import java.util.UUID

class SidewalkAuthRepository internal constructor(private val context: Context, private val service: HaloDatapublishApi, private val authProvider: SidewalkAuthProvider, logger: AndroidSidewalkLogger) {
    internal val store = AuthStore(context)

    /**
     * Returns the stored material for smsn. On a miss it fetches everything for the account,
     * replaces the store and retries once, throwing InvalidSmsnLengthError if the material is still
     * absent.
     */
    suspend fun resolveBySmsn(smsn: String): AuthMaterial {
        // A failure while fetching the token or hashing it surfaces as AuthMaterialSyncError rather
        // than as its original type.
        val authHash = try {
            Sha256Utils.sha256Hex(fetchAuthToken(authProvider).accessToken)
        } catch (t: Throwable) {
            throw AuthMaterialSyncError { t.toRequestError() }
        }
        return store.getMaterialBySmsn(smsn, authHash) ?: run {
            val values = fetchAuthMaterials(emptyList())
            store.replaceValues(values, authHash)
            store.getMaterialBySmsn(smsn, authHash)
        } ?: throw InvalidSmsnLengthError(smsn)
    }

    suspend fun resolveDevice(source: AuthMaterialKey): AuthMaterial {
        // SmsnKey needs no store or network access: it returns at once with material built from
        // the smsn alone.
        val storageType = when (source) {
            is SmsnKey -> return AuthMaterial(source.smsn, mapOf(), source.smsn, null, null)
            is SidewalkIdKey -> BaseType.BOTH_TIME_COUNTER_BASE
            is TxId -> source.authMaterialStorageType
        }
        val hash = try {
            Sha256Utils.sha256Hex(fetchAuthToken(authProvider).accessToken)
        } catch (t: Throwable) {
            throw AuthMaterialSyncError { t.toRequestError() }
        }
        return materialFor(source, storageType, hash) ?: run {
            // When a TxId misses against a non-empty store, only that txId is requested and the
            // reply is merged in. In every other case a full fetch replaces the store.
            val request = if (source is TxId && !store.isEmpty(storageType)) listOf(
                AuthMaterialRequest(UUID.randomUUID().toString(), source.txId, "discovered")
            ) else emptyList()
            val values = fetchAuthMaterials(request)
            if (request.isEmpty()) store.replaceValues(values, hash) else store.mergeValues(values, hash)
            materialFor(source, storageType, hash)
        } ?: throw SidewalkIdNotFoundError(
            when (source) {
                is TxId -> "TxId(${source.txId}"
                is SidewalkIdKey -> "SidewalkId(${source.sidewalkId}"
                is SmsnKey -> "Smsn(${source.smsn}"
            }
        )
    }

    /**
     * A counter-based TxId is its own value. Otherwise the value under the newest key at or before
     * the corrected epoch is chosen.
     */
    suspend fun resolveCurrentTxId(source: AuthMaterialKey): String {
        (source as? TxId)
            ?.takeIf { it.authMaterialStorageType == BaseType.COUNTER_BASE }
            ?.let { return it.txId }
        // Current time in seconds, corrected by the stored time delta
        val epoch = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE).getLong("delta", 0).let { (System.currentTimeMillis() / 1000) + it }
        val auth = resolveDevice(source)
        // Counter-seeded material is rejected on this time-based path.
        if (auth.seedType == "counter") throw TxIdNotFoundError(epoch)
        // Example: with keys 900, 960 and 1020 and an epoch of 997, only 900 and 960 remain, so
        // the value under 960 is returned. If no key is at or below the epoch, TxIdNotFoundError
        // is thrown.
        return auth.txIds.filterKeys { it <= epoch }.maxByOrNull { it.key }?.value ?: throw TxIdNotFoundError(epoch)
    }

    suspend fun fetchAuthMaterials(request: List<AuthMaterialRequest>): Map<String, MutableList<AuthMaterial>> {
        val deviceId = DeviceIdStore.getDeviceId(context)
        val authMaterials = try {
            val authToken = fetchAuthToken(authProvider)
            val (headers, body) = AuthMaterialsRequest(
                HaloApiClient.buildHeaders(authToken, context, null),
                deviceId = deviceId,
                authMaterial = request
            )
            with(HaloApiClient) { service.syncAuthMaterials(headers, body).extractBody {} }.second.authMaterial
        } catch (t: Throwable) {
            throw AuthMaterialSyncError { t.toRequestError() }
        }
        return try {
            // Only entries with a hex smsn and a category of pan, in any letter case, are kept,
            // and they are then grouped by seed type. zip pairs seed values with values only up to
            // the length of the shorter list.
            authMaterials.mapNotNull { m ->
                m.smsn?.takeIf { it.isHexIdentifier() && m.category.equals("pan", ignoreCase = true) }?.let { m to it }
            }.groupBy(
                keySelector = { (m, _) -> m.calculationSeed.type },
                valueTransform = { (m, smsnHex) ->
                    AuthMaterial(
                        deviceRef = m.deviceRef,
                        txIds = m.calculationSeed.value.zip(m.value).toMap(),
                        truncatedSmsn = hexToByteString(smsnHex),
                        seedType = m.calculationSeed.type,
                        fullSmsn = smsnHex
                    )
                }
            ).mapValues { it.value.toMutableList() }
        } catch (t: Throwable) {
            throw AuthMaterialSyncError { t }
        }
    }

    /**
     * Drops the id from both the time store and the counter store, reaching the counter store's
     * delegate directly.
     */
    fun removeSidewalkId(sidewalkId: String) {
        store.timeStorage.remove(sidewalkId)
        store.counterStorage.delegate.remove(sidewalkId)
    }

    /**
     * SmsnKey yields null here, although resolveDevice returns before reaching this for that case.
     */
    private fun materialFor(source: AuthMaterialKey, storageType: BaseType, authHash: String): AuthMaterial? = when (source) {
        is TxId -> store.getMaterialByTx(storageType, source.txId, authHash)
        is SidewalkIdKey -> store.getMaterialByEndpoint(storageType, source.sidewalkId, authHash)
        is SmsnKey -> null
    }
}
