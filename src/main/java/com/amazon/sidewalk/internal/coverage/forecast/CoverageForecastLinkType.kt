/*
 * Sealed base for link types, each holding the string that keys coverage forecasts; the empty
 * companion object lets members be added as companion extensions.
 */
package com.amazon.sidewalk.internal.coverage.forecast

import androidx.annotation.Keep

/**
 * Link type by which coverage forecasts are keyed.
 *
 * @property string the string representation of the link type
 */
@Keep
sealed class CoverageForecastLinkType(val string: String) {
    companion object
}
