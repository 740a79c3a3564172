package com.amazon.sidewalk.internal.coverage.forecast

import androidx.annotation.Keep

/**
 * Represents the output of coverage forecast calculations.
 *
 * @property forecastsByLinkType mapping of link types to their forecasts
 */
@Keep
class CoverageForecastOutput(
    val forecastsByLinkType: Map<CoverageForecastLinkType, Forecast>
) {
    /**
     * Forecast for a single link type.
     */
    @Keep
    class Forecast(
        val coverageScore: Int,
        val hasGatewaysOnlineAtLocation: Boolean,
        val panGatewaysInRange: List<PanGateway>? = null
    )

    /**
     * A PAN gateway reported by a forecast.
     */
    @Keep
    class PanGateway(
        val type: String,
        val isOnline: Boolean,
        val sidewalkId: String? = null,
        val doorbotId: String? = null,
        val assetId: String? = null,
        val dsn: String? = null
    )
}
