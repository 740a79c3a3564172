package com.amazon.sidewalk.coverage

/**
 * Represents events that you get during a D2D coverage test
 */
sealed interface SidewalkCoverageTestEvent {
    /**
     * Event marking start of the test
     */
    class TestStart(val testDuration: Int) : SidewalkCoverageTestEvent

    /**
     * Event is sent to communicate ping
     */
    class PingEvent(val id: Int, val linkType: Int, val outputPower: Int, val eventTimeMs: Long) : SidewalkCoverageTestEvent

    /**
     * Event is sent to communicate pong
     */
    class PongEvent(val id: Int, val linkType: Int, val rssi: Int, val snr: Int, val eventTimeMs: Long, val latency: Int?) : SidewalkCoverageTestEvent

    /**
     * Event is sent to communicate missing pong
     */
    class MissingPongEvent(val id: Int, val eventTimeMs: Long) : SidewalkCoverageTestEvent

    /**
     * Event is sent to communicate test report
     */
    class TestReportEvent(val data: SidewalkCoverageTestReport) : SidewalkCoverageTestEvent

    /**
     * Event is sent while the test report is being collected
     */
    object CollectingReport : SidewalkCoverageTestEvent
}
