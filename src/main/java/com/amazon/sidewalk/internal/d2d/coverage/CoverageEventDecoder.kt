/*
 * Decodes one coverage-test event from a bit reader into a coverage record, and the event type
 * code picks the record kind. RX and TX events carry their own GPS-seconds timestamp and a
 * fraction byte, from which both a Unix and a GPS millisecond time are built. Missing Pong events
 * carry only an identifier and are stamped with the current time. The reader must already sit at
 * the event payload, because fields are read strictly in order.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import app.bridge.AndroidSidewalkLogger
import com.amazon.sidewalk.SidewalkLogLevel
import app.frame.BitReader
import app.gps.GpsTime
import app.gps.TimeDeltaUtils

class CoverageEventDecoder {

    suspend fun decode(
        type: Int,
        reader: BitReader,
        logger: AndroidSidewalkLogger
    ): CoverageRecord? {
        // Unknown type codes return null without reading anything from the reader.
        return when (type) {
            3 -> { // RX event
                logger.log(SidewalkLogLevel.INFO, "Coverage Test: receive RX event")
                // Discarding the high nibble leaves linkType to be read from the low four bits of
                // the first byte.
                reader.readBits(4) // skipped
                val linkType = reader.readBits(4)
                val snr = reader.readByte()
                val rssi = reader.readByte()
                val identifier = reader.readUnsignedByte()
                val timeStampGpsSeconds = reader.readInt()
                val millisFrac = reader.readUnsignedByte()
                val packetLength = reader.readUnsignedByte()
                // The fraction byte counts 4 ms steps: seconds 100 with fraction 25 give 100000 +
                // 100 ms on the GPS scale.
                val timeStampMs = GpsTime.gpsToUnix(timeStampGpsSeconds.toLong()) * 1000L + (millisFrac * 4)
                // Multiplying by 1000L widens to Long before the product, so large second counts
                // cannot overflow Int.
                val gpsTimestampMs = (timeStampGpsSeconds * 1000L) + (millisFrac * 4)
                logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: identifier = $identifier, rssi = $rssi, snr = $snr, timeStamp = $timeStampMs")
                FullCoverageRecord(
                    identifier = identifier,
                    linkType = linkType,
                    rssi = rssi,
                    snr = snr,
                    packetLength = packetLength,
                    timeStampMs = timeStampMs,
                    gpsTimestampMs = gpsTimestampMs
                )
            }

            4 -> { // TX event
                logger.log(SidewalkLogLevel.INFO, "Coverage Test: receive TX event")
                reader.readBits(4) // skipped
                val linkType = reader.readBits(4)
                val outputPower = reader.readByte()
                val identifier = reader.readUnsignedByte()
                val timeStampGpsSeconds = reader.readInt()
                val millisFrac = reader.readUnsignedByte()
                val packetLength = reader.readUnsignedByte()
                val timeStampMs = GpsTime.gpsToUnix(timeStampGpsSeconds.toLong()) * 1000L + (millisFrac * 4)
                val gpsTimestampMs = (timeStampGpsSeconds * 1000L) + (millisFrac * 4)
                logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: identifier = $identifier, linkType = $linkType, outputPower = $outputPower, timeStamp = $timeStampMs")
                ExtendedCoverageRecord(
                    identifier = identifier,
                    linkType = linkType,
                    outputPower = outputPower,
                    packetLength = packetLength,
                    timeStampMs = timeStampMs,
                    gpsTimestampMs = gpsTimestampMs
                )
            }

            5 -> { // Missing Pong event
                logger.log(SidewalkLogLevel.INFO, "Coverage Test: receive Missing Pong event")
                val identifier = reader.readUnsignedByte()
                // No timestamp is read from the payload here; both times come from the current
                // clock.
                val timeStampMs = (TimeDeltaUtils.getUnixTime() * 1000L)
                val gpsTimestampMs = (TimeDeltaUtils.getGpsTime() * 1000L)
                logger.log(SidewalkLogLevel.DEBUG, "Coverage Test: identifier = $identifier, timeStamp = $timeStampMs")
                BasicCoverageRecord(identifier = identifier, timeStampMs = timeStampMs, gpsTimestampMs = gpsTimestampMs)
            }

            else -> null
        }
    }
}
