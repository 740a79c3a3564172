/*
 * Joins the frames' payloads in list order and exposes the first frame's txId, both computed
 * lazily on first access.
 */
package app.stream

/** Ordered collection of frames belonging to one logical message. */
class PacketSequence(val packets: List<Frame>) {

    val payload: ByteArray by lazy { concatPayloads() }
    val firstId: Int by lazy { firstTxId() }

    /**
     * reduce throws on an empty list, as does packets[0] below.
     */
    private fun concatPayloads(): ByteArray = packets.map { it.payload }.reduce { acc, chunk -> acc + chunk }

    private fun firstTxId(): Int = packets[0].txId

    override fun toString(): String {
        val sb = StringBuilder()
        sb.appendLine()
        packets.forEachIndexed { i, pkt -> sb.appendLine("$i: $pkt") }
        return sb.toString()
    }
}
