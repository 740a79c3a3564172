/*
 * Wraps a MemoryEntryStore and treats its contents as expired once the adjusted clock passes the
 * newest key stored in the txIds maps. Reads after expiry clear the store and return null.
 */
package app.norveto

import android.content.Context

class ExpiringEntryStore(private val context: Context) : EntryStore {

    private val storage: EntryStore = MemoryEntryStore()
    private var expirySeconds: Long = System.currentTimeMillis()/1000L

    override fun clear() {
        storage.clear()
    }

    override fun remove(sidewalkId: String) {
        storage.remove(sidewalkId)
    }

    override fun mergeAll(values: List<AuthMaterial>) {
        // Merged txIds move the expiry point too, so they aren't cleared at the old one.
        expirySeconds = maxOf(expirySeconds, values.flatMap { it.txIds.keys }.maxOrNull() ?: expirySeconds)
        storage.mergeAll(values)
    }

    override fun findBySmsn(smsn: String): AuthMaterial? = storage.findBySmsn(smsn)

    override fun replaceAll(values: List<AuthMaterial>) {
        // The newest txIds key across all values becomes the expiry point. With no keys, the
        // previous point is kept.
        expirySeconds = values.flatMap { it.txIds.keys }.maxOrNull() ?: expirySeconds
        storage.replaceAll(values)
    }

    override fun findByTxId(txUuid: String): AuthMaterial? {
        if (isExpired()) {
            storage.clear()
            return null
        }
        return storage.findByTxId(txUuid)
    }

    override fun findByEndpoint(endpointId: String): AuthMaterial? {
        if (isExpired()) {
            storage.clear()
            return null
        }
        return storage.findByEndpoint(endpointId)
    }

    override fun isEmpty(): Boolean = isExpired() || storage.isEmpty()

    fun isExpired(): Boolean {
        val savedDelta = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE).getLong("delta", 0)
        // For example, now 1000 s with a saved delta of 50 and a last update of 1100 gives a diff
        // of -50, so the store is not expired. A last update of 1040 gives 10, so it is expired.
        val diff = System.currentTimeMillis() / 1000 + savedDelta - expirySeconds
        return diff.toInt() > 0
    }
}
