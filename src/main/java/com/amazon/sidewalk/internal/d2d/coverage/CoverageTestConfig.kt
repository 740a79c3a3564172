/*
 * The coverage test settings the session runs with: ping interval and test duration in seconds,
 * and whether the device is to report each ping and pong as it goes.
 */
package com.amazon.sidewalk.internal.d2d.coverage

internal class CoverageTestConfig(
    val pingInterval: Int,
    val testDuration: Int,
    val shouldReceivePingPongProgress: Boolean,
)
