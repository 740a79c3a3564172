/*
 * Defines the JSON model for uploading coverage logs, with Gson's SerializedName annotations
 * giving the snake_case field names. Each LogData pairs a Pkt, built from a CoverageRecord through
 * Appl.from and PktMeta.from, with a Meta holding the log source, phone location, BLE RSSI, upload
 * link and sniffer id, plus a timestamp. Keep keeps the class and field names, which
 * reflection-based serialization reads.
 */
package com.amazon.sidewalk.internal.api.coverage

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import androidx.annotation.Keep
import com.amazon.sidewalk.internal.d2d.coverage.BasicCoverageRecord
import com.amazon.sidewalk.internal.d2d.coverage.CoverageRecord
import com.amazon.sidewalk.internal.d2d.coverage.ExtendedCoverageRecord
import com.amazon.sidewalk.internal.d2d.coverage.FullCoverageRecord
import com.google.gson.annotations.SerializedName

@Keep
class CoverageLogObj(
    val pkts: List<LogData>,
    val sessionId: String
) {
    @Keep
    class LogData(
        val pkt: Pkt,
        val meta: Meta,
        val ts: Long
    )

    @Keep
    class Pkt(
        val appl: Appl,
        val meta: PktMeta
    )

    @Keep
    class PktMeta(
        @SerializedName("link_type")
        val linkType: String?,
        val snr: Int?,
        val rssi: Int?,
        @SerializedName("gps_time_ms")
        val gpsTimeMs: Long,
        @SerializedName("packet_length")
        val packetLength: Int?,
        @SerializedName("output_power")
        val outputPower: Int?
    ) {
        companion object {
            /**
             * The when checks over CoverageRecord cover its three subtypes with no else branch. A
             * BasicCoverageRecord gives a null link type and packet length, and Gson leaves null
             * fields out by default. The SNR and RSSI are read only when the record is a
             * FullCoverageRecord.
             */
            fun from(log: CoverageRecord) = PktMeta(
                linkType = when (log) {
                    is BasicCoverageRecord -> null
                    is ExtendedCoverageRecord -> linkTypeString(log.linkType)
                    is FullCoverageRecord -> linkTypeString(log.linkType)
                },
                snr = (log as? FullCoverageRecord)?.snr,
                rssi = (log as? FullCoverageRecord)?.rssi,
                gpsTimeMs = log.timestamp,
                packetLength = when (log) {
                    is BasicCoverageRecord -> null
                    is ExtendedCoverageRecord -> log.packetLength
                    is FullCoverageRecord -> log.packetLength
                },
                outputPower = (log as? ExtendedCoverageRecord)?.outputPower
            )
        }
    }

    @Keep
    class DecodedData(
        @SerializedName("ping_num")
        val pingNum: Int,
    )

    @Keep
    class Location(
        val lat: Double,
        val lon: Double,
        val altitude: Double,
        val accuracy: Float,
        @SerializedName("v_accuracy")
        val vAccuracy: Float?,
        val timestamp: Long
    ) {
        companion object {
            @SuppressLint("NewApi")
            fun from(context: Context, location: android.location.Location?): Location? {
                // A null platform location gives null, so Meta.location stays empty.
                return location?.let {
                    // The timestamp is the current time, not the fix time. With a stored delta of
                    // 3, it is 3 × 1000 = 3000 ms ahead of System.currentTimeMillis(). If no delta
                    // is stored, it falls back to 0 and the local clock is used as is.
                    Location(
                        lat = it.latitude,
                        lon = it.longitude,
                        altitude = it.altitude,
                        accuracy = it.accuracy,
                        vAccuracy = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            it.verticalAccuracyMeters
                        } else {
                            null
                        },
                        // Local clock corrected by the stored time delta (in seconds)
                        timestamp = context.getSharedPreferences("time_delta_pref", 0)
                            .getLong("delta", 0L) * 1000L + System.currentTimeMillis()
                    )
                }
            }
        }
    }

    @Keep
    class Ble(
        val rssi: Int,
    )

    @Keep
    class Log(
        val src: String = "sidewalk_mobile_sdk_android",
        val type: String = "network_communication",
    )

    @Keep
    class Appl(
        @SerializedName("decoded_data")
        val decodedData: DecodedData,
        @SerializedName("cmd_class")
        val cmdClass: String = "0000",
        @SerializedName("cmd_id")
        val cmdId: String = "03FF"
    ) {
        companion object {
            /**
             * Only the ping number comes from the record. cmdClass and cmdId keep their fixed
             * defaults.
             */
            fun from(log: CoverageRecord): Appl {
                return Appl(
                    DecodedData(
                        pingNum = log.sequence
                    )
                )
            }
        }
    }

    @Keep
    class Meta(
        val log: Log,
        val location: Location?,
        val ble: Ble,
        @SerializedName("upload_link")
        val uploadLink: UploadLink,
        @SerializedName("sniffer_id")
        val snifferId: String,
    )

    @Keep
    class UploadLink(
        val type: String = "cellular",
        val rssi: Int,
    )

    companion object {
        /**
         * Maps a numeric link type to its label. For example, 14 gives "AUTO_900", and a value
         * outside 0, 1, 2, 14 and 15, such as 7, gives "UnKnown".
         */
        fun linkTypeString(type: Int): String = when (type) {
            0 -> "LORA"
            1 -> "FSK"
            2 -> "BLE"
            14 -> "AUTO_900"
            15 -> "AUTO"
            else -> "UnKnown"
        }
    }
}
