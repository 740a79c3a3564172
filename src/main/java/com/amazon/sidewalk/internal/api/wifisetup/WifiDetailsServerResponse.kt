/*
 * Describes a Wi-Fi details server reply: a nullable list of scan results plus the command and
 * error fields passed up to ErrorResponse.
 */
package com.amazon.sidewalk.internal.api.wifisetup

import androidx.annotation.Keep
import com.amazon.sidewalk.internal.api.ErrorReport
import com.amazon.sidewalk.internal.api.ErrorResponse

@Keep
class WifiDetailsServerResponse(
    val wifiScanData: List<WifiScanData>?,

    haloCommands: List<String>? = null,
    error: ErrorReport? = null
): ErrorResponse(
    haloCommands = haloCommands,
    error = error
) {

    @Keep
    enum class SecurityType(val rawValue: String) {
        Open("OPEN"),
        Wpa2("WPA2"),
        Wpa3("WPA3"),
        Wep("WEP");

        companion object
    }

    @Keep
    data class WifiScanData(
        val ssid: String,
        val rssi: Int,
        val channel: UInt,
        val securityType: String
    )
}
