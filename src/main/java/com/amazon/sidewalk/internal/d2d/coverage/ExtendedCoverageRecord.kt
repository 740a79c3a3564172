/*
 * CoverageRecord with three extra int parts; the second to fourth constructor arguments become
 * the link type, output power and packet length, and the rest go to the superclass.
 */
package com.amazon.sidewalk.internal.d2d.coverage

class ExtendedCoverageRecord(
    identifier: Int,
    val linkType: Int,
    val outputPower: Int,
    packetLength: Int,
    timeStampMs: Long,
    gpsTimestampMs: Long,
) : CoverageRecord(identifier, timeStampMs, gpsTimestampMs) {
    val packetLength: Int = packetLength
}
