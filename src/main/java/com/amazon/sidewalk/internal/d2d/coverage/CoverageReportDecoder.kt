/*
 * Decodes a coverage test report from a sequential bit stream into a CoverageTestResult. It reads
 * fixed-width fields first and then a variable-length receiver address. Because the BitReader is
 * consumed in order, the read order is the wire layout. The channel is passed through unchanged.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import app.frame.BitReader
import app.frame.ByteArraySource
import kotlin.math.sqrt
import app.util.HexByteFormatter

class CoverageReportDecoder {

    suspend fun decode(reader: BitReader, channel: Int): CoverageTestResult {
        // Leading 4-bit field is read but not reported
        reader.readBits(4)
        // This second 4-bit field is what the result reports as testId.
        val testId = reader.readBits(4)
        val outputPower = reader.readByte()
        val totalPongs = reader.readSignedShort()
        val totalPkts = reader.readSignedShort()
        val meanRssi = reader.readByte()
        val meanSnr = reader.readByte()
        // The unsigned bytes are taken as variances, so their square roots become the deviations;
        // for example, 16 gives 4.0.
        val stdRssi = sqrt(reader.readUnsignedByte().toDouble())
        val stdSnr = sqrt(reader.readUnsignedByte().toDouble())
        val meanLatencyMs = reader.readSignedShort()
        val receiverAddress = collectPayload(reader)
        return CoverageTestResult(
            testId = testId,
            outputPower = outputPower,
            totalPongs = totalPongs,
            totalPkts = totalPkts,
            meanRssi = meanRssi,
            meanSnr = meanSnr,
            stdRssi = stdRssi,
            stdSnr = stdSnr,
            meanLatency = meanLatencyMs,
            receiverAddress = receiverAddress,
            channel = channel
        )
    }

    /**
     * Any exception while reading returns the fixed fallback string instead of propagating.
     */
    private suspend fun collectPayload(reader: BitReader) = kotlin.runCatching {
        val firstOctet = reader.readBytes(1)
        // The top 3 bits of the first byte give the total address length in bytes
        val expectedSize = BitReader(ByteArraySource(firstOctet)).readBits(3) - 1
        // For example, top bits 011 give 3, so two more bytes follow the first and all three are
        // hex-joined.
        if (expectedSize == 0) {
            firstOctet
        } else {
            firstOctet + reader.readBytes(expectedSize)
        }.joinToString(separator = "", transform = HexByteFormatter)
    }.getOrElse { "0000000000" }
}
