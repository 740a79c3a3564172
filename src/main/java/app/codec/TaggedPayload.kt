/*
 * Pairs a timing tag with its two or six data bytes.
 */
package app.codec

class TaggedPayload(val tag: Int, val data: ByteArray)
