/*
 * Collects flex key elements by key, serializes them into one byte array in ElementKeyComparator
 * order, and answers lookups that fall back to built-in defaults for keys 4, 27 and 28. The
 * defaults never appear in the encoded or toString output.
 */
package app.solnenex

import app.error.SolneNexNotFoundError
import app.frame.BitWriter
import app.frame.PayloadBuffer

class SolneNexTable(keys:List<SolneNexElement>) {

    /**
     * Keeps insertion order; a repeated key overwrites the value but keeps its first position.
     */
    private val entries : LinkedHashMap<Int,SolneNexElement> = LinkedHashMap()
    /**
     * Built on first access only, so an auth tag added by putAuthTag after that is not included.
     */
    val encoded:ByteArray by lazy {
        entries.values.sortedWith(ElementKeyComparator()).fold(PayloadBuffer()) { acc, next ->
            with(next.encoded) {
                acc.data = acc.data.plus(this.sliceArray(IntRange(0,size-1)))
            }
            acc
        }.data
    }

    init {
        for(entry in keys) {
            entries[entry.key] = entry
        }
    }

    fun putAuthTag(authTag:ByteArray) {
        // 35 is the auth tag key
        entries[35] = SolneNexElement(35,authTag)
    }

    /**
     * An explicit entry wins over a default, and a key found in neither throws
     * SolneNexNotFoundError.
     */
    fun getEntry(byKey:Int) : SolneNexElement  = entries[byKey] ?: defaults[byKey] ?: throw SolneNexNotFoundError(byKey)

    operator fun get(byKey: Int): SolneNexElement = getEntry(byKey)

    fun hasEntry(byKey:Int):Boolean = entries.containsKey(byKey) or defaults.containsKey(byKey)

    override fun toString(): String {
        return entries.values.fold(StringBuilder()) { acc, next ->
            acc.append("$next\n")
            acc
        }.toString()
    }

    companion object {
        private val defaults : Map<Int,SolneNexElement> = mapOf(
            // encryption enable (key 4) default set to 0
            4 to SolneNexElement(4, byteArrayOf(0)),
            // security reference counter value (key 28) default set to 0
            28 to SolneNexElement(28, PayloadBuffer().let {
                BitWriter(it).apply {
                    writeInt( 0)
                    flush()
                }
                it.data
            }),
            // security reference (key 27) set to 0
            27 to SolneNexElement(27, byteArrayOf(0))
        )
    }

}
