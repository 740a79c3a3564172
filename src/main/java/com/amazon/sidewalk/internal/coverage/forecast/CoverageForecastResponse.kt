package com.amazon.sidewalk.internal.coverage.forecast

import androidx.annotation.Keep

/**
 * Response from a coverage forecast API.
 *
 * @property forecastsByLinkType Map of link types to their forecast data
 */
@Keep
class CoverageForecastResponse(
    val forecastsByLinkType: Map<String, CoverageForecastOutput.Forecast>
)
