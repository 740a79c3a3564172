package com.amazon.sidewalk.coverage

/**
 * Report of a finished D2D coverage test, as the edge device sends it.
 */
class SidewalkCoverageTestReport(
    val testId: Int,
    val outputPower: Int,
    val totalPongs: Int,
    val totalPkts: Int,
    val meanRssi: Int,
    val meanSnr: Int,
    val stdRssi: Double,
    val stdSnr: Double,
    val meanLatency: Int,
)
