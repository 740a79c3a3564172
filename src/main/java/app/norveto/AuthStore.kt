/*
 * The auth material cache of SidewalkAuthRepository: time-seeded materials in an expiring store,
 * counter-seeded ones in a plain store, both for one account at a time. Every call carries the
 * hash of the current access token; when it differs from the stored one, the account changed,
 * so the cache is cleared (and a lookup gives null).
 */
package app.norveto

import android.content.Context

class AuthStore(context: Context) {
    val timeStorage = ExpiringEntryStore(context)
    val counterStorage = DelegatingAuthStorage()
    private var authHash: String? = null

    private fun stores(type: BaseType): List<EntryStore> = when (type) {
        BaseType.TIME_BASE -> listOf(timeStorage)
        BaseType.COUNTER_BASE -> listOf(counterStorage)
        BaseType.BOTH_TIME_COUNTER_BASE -> listOf(timeStorage, counterStorage)
    }

    private fun sameAccount(hash: String): Boolean {
        if (hash == authHash) return true
        clear()
        authHash = hash
        return false
    }

    fun getMaterialBySmsn(smsn: String, hash: String): AuthMaterial? =
        if (sameAccount(hash)) timeStorage.findBySmsn(smsn) ?: counterStorage.findBySmsn(smsn) else null

    fun getMaterialByTx(type: BaseType, txId: String, hash: String): AuthMaterial? =
        if (sameAccount(hash)) stores(type).firstNotNullOfOrNull { it.findByTxId(txId) } else null

    fun getMaterialByEndpoint(type: BaseType, endpointId: String, hash: String): AuthMaterial? =
        if (sameAccount(hash)) stores(type).firstNotNullOfOrNull { it.findByEndpoint(endpointId) } else null

    fun isEmpty(type: BaseType): Boolean = stores(type).all { it.isEmpty() }

    /** Replaces both stores with the materials, grouped by seed type ("counter" or a time). */
    fun replaceValues(values: Map<String, List<AuthMaterial>>, hash: String) {
        sameAccount(hash)
        timeStorage.replaceAll(values.filterKeys { it != COUNTER }.values.flatten())
        counterStorage.replaceAll(values[COUNTER].orEmpty())
    }

    /** Merges the materials, grouped by seed type, into the stores. */
    fun mergeValues(values: Map<String, List<AuthMaterial>>, hash: String) {
        sameAccount(hash)
        timeStorage.mergeAll(values.filterKeys { it != COUNTER }.values.flatten())
        counterStorage.mergeAll(values[COUNTER].orEmpty())
    }

    fun clear() {
        timeStorage.clear()
        counterStorage.clear()
    }

    private companion object {
        const val COUNTER = "counter"
    }
}
