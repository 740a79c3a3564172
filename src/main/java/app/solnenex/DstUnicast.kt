/*
 * A unicast Destination, format 0, to the given address.
 */
package app.solnenex

class DstUnicast(dst: ByteArray) : Destination(0,dst)
