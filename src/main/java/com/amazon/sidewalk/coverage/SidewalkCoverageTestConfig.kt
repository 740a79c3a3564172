/*
 * Carries the public coverage test settings (ping interval and duration in seconds, plus a
 * progress flag) and converts them into the internal CoverageTestConfig that the test machinery
 * consumes.
 */
package com.amazon.sidewalk.coverage

import com.amazon.sidewalk.internal.d2d.coverage.CoverageTestConfig

/**
 * The config for Sidewalk D2D coverage test.
 *
 * @param[pingInterval] No of seconds between 2 consecutive ping events, by default is 30 seconds
 * @param[testDuration] Test duration defines the number of seconds to run the test, by default is 300 seconds
 * @param[shouldReceivePingPongProgress] Whether ping/pong progress should be received, disabled by default
 */
class SidewalkCoverageTestConfig(
    val pingInterval: Int = 30,
    val testDuration: Int = 300,
    val shouldReceivePingPongProgress: Boolean = false
) {
    internal fun toCoverageTestConfig(): CoverageTestConfig {
        // Arguments are passed by position, so their order must match CoverageTestConfig's
        // parameters; each value is passed through unchanged.
        return CoverageTestConfig(
            this.pingInterval,
            this.testDuration,
            this.shouldReceivePingPongProgress
        )
    }
}
