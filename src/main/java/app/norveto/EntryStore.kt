/*
 * A contract for a store of auth material entries, keyed by transaction id string: addAll
 * replaces the contents, removeAll merges the given entries in, replacing those of the same
 * devices.
 */
package app.norveto

interface EntryStore {
    fun addAll(values: List<AuthMaterial>)

    fun remove(sidewalkId: String)

    fun removeAll(values: List<AuthMaterial>)

    fun isEmpty(): Boolean

    fun get(txUuid: String): AuthMaterial?

    fun lookup(endpointId: String): AuthMaterial?

    fun create(smsn: String): AuthMaterial?

    fun clear()
}
