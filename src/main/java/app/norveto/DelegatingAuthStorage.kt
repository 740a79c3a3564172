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
    override fun addAll(values: List<AuthMaterial>) = delegate.addAll(values)
    override fun removeAll(values: List<AuthMaterial>) = delegate.removeAll(values)
    override fun get(txUuid: String): AuthMaterial? = delegate.get(txUuid)
    override fun lookup(endpointId: String): AuthMaterial? = delegate.lookup(endpointId)
    override fun create(smsn: String): AuthMaterial? = delegate.create(smsn)
    override fun isEmpty(): Boolean = delegate.isEmpty()
}
