/*
 * Keeps AuthMaterial entries in a synchronized in-memory list and answers lookups by device
 * reference, transaction id or serial string.
 */
package app.norveto

import app.util.matchesAnyIgnoreCase
import java.util.Collections

class MemoryEntryStore : EntryStore {
    private val entries = Collections.synchronizedList(mutableListOf<AuthMaterial>())

    override fun clear() {
        entries.clear()
    }

    override fun remove(sidewalkId: String) {
        // Iterating over a synchronized list must hold its lock, so removal runs inside
        // synchronized(entries) to avoid concurrent modification.
        synchronized(entries) {
            val iterator = entries.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().deviceRef == sidewalkId) iterator.remove()
            }
        }
    }

    /**
     * Replaces the whole contents: the list is emptied before the new values are copied in.
     */
    override fun replaceAll(values: List<AuthMaterial>) {
        entries.clear()
        entries.addAll(values.toList())
    }

    /**
     * Merges: the entries of the same devices are dropped before the new values are appended, so
     * a device is never held twice.
     */
    override fun mergeAll(values: List<AuthMaterial>) {
        synchronized(entries) {
            entries.removeAll { old -> values.any { it.deviceRef == old.deviceRef } }
            entries.addAll(values.toList())
        }
    }

    /**
     * Matches txUuid case-insensitively against every value of each entry's txIds map, and the
     * first match wins.
     */
    override fun findByTxId(txUuid: String): AuthMaterial? {
        synchronized(entries) {
            return entries.find { authMaterial ->
                authMaterial.txIds.values.any { it.equals(txUuid, true) }
            }
        }
    }

    override fun findByEndpoint(endpointId: String): AuthMaterial? {
        synchronized(entries) {
            return entries.firstOrNull { it.deviceRef == endpointId }
        }
    }


    override fun findBySmsn(smsn: String): AuthMaterial? {
        synchronized(entries) {
            return entries.find { matchesAnyIgnoreCase(smsn, listOfNotNull(it.truncatedSmsn, it.fullSmsn)) }
        }
    }

    override fun isEmpty(): Boolean = entries.isEmpty()
}
