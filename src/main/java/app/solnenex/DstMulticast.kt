/*
 * A multicast Destination, format 1, to the given address.
 */
package app.solnenex

class DstMulticast(dst: ByteArray) : Destination(1,dst)
