/*
 * A nested, read-only message model that is turned into JSON through a shared Gson instance. An
 * outer envelope holds a sequence number, a source and timing context, plus a list of bodies. Each
 * body pairs gateway records, which include an optional location, with device records that carry
 * signal strength, identifiers and a payload string. Callers build the tree bottom-up through
 * constructors, and toString gives back the whole structure as JSON.
 */
package com.amazon.sidewalk.internal.api.halo

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import app.util.GsonHolder

@Keep
internal class Diplomat(
    val msg: String,
    val datatype: String,
    val seq: Int,
    val src: String,
    val body: List<Body>,
    val context: Context,
) {

    /**
     * Every call serializes the full nested tree again, so logging or string templates produce the
     * complete JSON text.
     */
    override fun toString(): String = GsonHolder.gson.toJson(this)

    /**
     * The three timestamp fields are independent Long values that callers must supply; only
     * accountId may be left out.
     */
    @Keep
    class Context(
        val eventId: String,
        val eventPublishedTsMs: Long,
        val eventReceivedTsMs: Long,
        val eventOccurredTsMs: Long,
        val accountId: String? = null,
    )

    @Keep
    class Body(
        val data: Data,
        val target: String? = null,
        val type: String? = null,
        val zid: String? = null,
    ) {

        @Keep
        class Data(
            val gatewayInfo: List<GatewayInfo>,
            val deviceInfo: List<DeviceInfo>,
        ) {
            @Keep
            class GatewayInfo(
                val general: General,
                val data: GatewayData? = null,
                val location: Location? = null,
            ) {
                @Keep
                class General(
                    val version: String,
                    val type: String,
                    val deviceId: String,
                    val deviceType: String? = null,
                )

                @Keep
                class GatewayData(
                    val isDataAslFormatted: Boolean = true,
                )

                /**
                 * Latitude, longitude, altitude and timestamp are required, but either accuracy
                 * may be null when unknown.
                 */
                @Keep
                class Location(
                    val latitude: Double,
                    val longitude: Double,
                    val altitude: Double,
                    val horizontalAccuracy: Double?,
                    val verticalAccuracy: Double?,
                    val timestamp: Long,
                )
            }

            @Keep
            class DeviceInfo(
                val general: General,
                val data: DeviceData,
            ) {
                @Keep
                class General(
                    val version: String,
                    val eventType: String,
                    val instance: String? = null,
                    val event: String? = null,
                    val deviceId: String,
                    val protocol: String,
                )

                @Keep
                class DeviceData(
                    val rssi: Int,
                    val applicationId: Int,
                    val discoveryTimestamp: Long? = null,
                    val isPan: Boolean = false,
                    val partnerId: Int,
                    @SerializedName("AMA")
                    val ama: Ama,
                    val payload: String,
                ) {
                    @Keep
                    class Ama(
                        val protocol: String = "BLE",
                        val streamId: Int = 7,
                        val version: String,
                    )
                }
            }
        }
    }
}
