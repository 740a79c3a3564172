/*
 * Holds one decoded coverage test, derives a pong ratio, and turns it into the public report or a
 * one-line summary. A shared decoder instance lives in the companion object.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import com.amazon.sidewalk.coverage.SidewalkCoverageTestReport

class CoverageTestResult(
    val testId: Int,
    val outputPower: Int,
    val totalPongs: Int,
    val totalPkts: Int,
    val meanRssi: Int,
    val meanSnr: Int,
    val stdRssi: Double,
    val stdSnr: Double,
    val meanLatency: Int,
    val receiverAddress: String,
    val channel: Int,
) {
    /**
     * Float division: 3 pongs of 4 packets gives 0.75, and a zero totalPkts yields NaN or an
     * infinity rather than an exception.
     */
    val pongRatio: Float = totalPongs * 1.0f /totalPkts
    /**
     * The report leaves out receiverAddress, channel and pongRatio.
     */
    fun toReport() = SidewalkCoverageTestReport(
        testId,
        outputPower,
        totalPongs,
        totalPkts,
        meanRssi,
        meanSnr,
        stdRssi,
        stdSnr,
        meanLatency
    )

    fun formatSummary(): String {
        val text = """
        |Coverage Test: 
            |outputPower = $outputPower, 
            |totalPongs = $totalPongs, 
            |totalPkts = $totalPkts, 
            |meanRssi = $meanRssi, 
            |meanSnr = $meanSnr, 
            |stdRssi = $stdRssi, 
            |stdSnr = $stdSnr, 
            |meanLatency = $meanLatency
        """.trimMargin()
        // trimMargin strips up to each bar, and removing the newlines joins the lines.
        return text.replace("\n", "")
    }

    companion object {
        val decoder = CoverageReportDecoder()
    }
}
