/*
 * CoverageRecord with four extra int parts; the first, sixth and seventh arguments go to the
 * superclass, and the middle four are the link type, RSSI, SNR and packet length in order.
 */
package com.amazon.sidewalk.internal.d2d.coverage

class FullCoverageRecord(
    identifier: Int,
    val linkType: Int,
    val rssi: Int,
    val snr: Int,
    packetLength: Int,
    timeStampMs: Long,
    gpsTimestampMs: Long,
) : CoverageRecord(identifier, timeStampMs, gpsTimestampMs) {
    val packetLength: Int = packetLength
}
