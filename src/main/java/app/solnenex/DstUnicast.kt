/*
 * Makes a DeduplicatedFlow from a destination, with 0 as the first argument.
 */
package app.solnenex

class DstUnicast(dst: ByteArray) : DeduplicatedFlow(0,dst)
