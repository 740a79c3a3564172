/*
 * Holds the given byte array itself, since no copy is made.
 */
package app.solnenex

class SourceAddress(src:ByteArray) {
    val bytes: ByteArray = src
}
