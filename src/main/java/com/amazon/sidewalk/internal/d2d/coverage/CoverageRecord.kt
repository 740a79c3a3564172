/*
 * One decoded coverage-test event: the ping sequence number it belongs to, its time in Unix
 * milliseconds and the same time on the GPS scale. Sealed over its three kinds; the shared
 * decoder that builds them from the device's events lives in the companion object.
 */
package com.amazon.sidewalk.internal.d2d.coverage

sealed class CoverageRecord(
    val sequence: Int,
    val timestamp: Long,
    val gpsTimestamp: Long,
) {
    companion object {
        val decoder = CoverageEventDecoder()
    }
}
