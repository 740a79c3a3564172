/*
 * The coverage test settings the session runs with: ping interval and test duration in seconds,
 * and the flag that SidewalkCoverageTestConfig calls shouldReceivePingPongProgress.
 */
package com.amazon.sidewalk.internal.d2d.coverage

internal class CoverageTestConfig(
    val pingInterval: Int,
    val testDuration: Int,
    val isContinuous: Boolean,
)
