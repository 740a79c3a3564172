/*
 * A decoded flex frame: its header table, its payload (plaintext once decoded under a key) and,
 * read from the header on access, the sender's address (FLEX_KEY_SRC, key 16), which the ASL
 * decoder takes as the source key of its duplicate check.
 */
package app.solnenex

class Packet(val header: SolneNexTable, val payload: ByteArray) {
    val sourceId: ByteArray get() = header[16].data
}
