/*
 * Makes a DeduplicatedFlow from a destination, with 1 as the first argument.
 */
package app.solnenex

class DstMulticast(dst: ByteArray) : DeduplicatedFlow(1,dst)
