/*
 * Supplies suspending byte reads; BitReader treats a negative result as end of stream.
 */
package app.frame

interface ByteSource {
  suspend fun read(bytes: ByteArray, offset: Int, length: Int): Int
}
