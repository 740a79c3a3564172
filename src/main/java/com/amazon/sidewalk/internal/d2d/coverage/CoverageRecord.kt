/*
 * One decoded coverage-test event: the ping sequence number it belongs to, its time in Unix
 * milliseconds and the same time on the GPS scale. Sealed over its three kinds.
 */
package com.amazon.sidewalk.internal.d2d.coverage

sealed class CoverageRecord(
    val sequence: Int,
    val timestamp: Long,
    val gpsTimestamp: Long,
)
