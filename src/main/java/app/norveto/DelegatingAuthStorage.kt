/*
 * Satisfies EntryStore by forwarding every call unchanged to an in-memory store, which stays
 * reachable through the public delegate property.
 */
package app.norveto

class DelegatingAuthStorage : EntryStore {
    /**
     * Each instance creates its own MemoryEntryStore, so entries are not shared between instances.
     */
    val delegate: EntryStore = MemoryEntryStore()

    override fun clear() = delegate.clear()
    override fun remove(sidewalkId: String) = delegate.remove(sidewalkId)
    override fun replaceAll(values: List<AuthMaterial>) = delegate.replaceAll(values)
    override fun mergeAll(values: List<AuthMaterial>) = delegate.mergeAll(values)
    override fun findByTxId(txUuid: String): AuthMaterial? = delegate.findByTxId(txUuid)
    override fun findByEndpoint(endpointId: String): AuthMaterial? = delegate.findByEndpoint(endpointId)
    override fun findBySmsn(smsn: String): AuthMaterial? = delegate.findBySmsn(smsn)
    override fun isEmpty(): Boolean = delegate.isEmpty()
}
