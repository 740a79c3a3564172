/*
 * Describes one forecast query: a latitude/longitude point, the link types to forecast (each with
 * an optional device TRP), and a nullable flag for PAN gateways in range. Because the flag is a
 * nullable Boolean, it has three states: true, false or unset. LinkTypeWithAttrs is a data class,
 * so two entries with the same link type and TRP are equal and hash alike.
 */
package com.amazon.sidewalk.internal.coverage.forecast

import androidx.annotation.Keep

/**
 * Represents a coverage forecast request.
 *
 * @property geoLocation the geographical location for coverage forecasting
 * @property linkTypesWithAttrs list of link types with their attributes
 * @property includePanGatewaysInRange whether to include PAN gateways in range
 */
@Keep
class CoverageForecastRequest(
    val geoLocation: GeoLocation,
    val linkTypesWithAttrs: List<LinkTypeWithAttrs>,
    val includePanGatewaysInRange: Boolean?
) {
    /**
     * Represents latitude and longitude for a geographical location.
     *
     * @property lat the latitude coordinate
     * @property lon the longitude coordinate
     */
    @Keep
    class GeoLocation(
        val lat: Double,
        val lon: Double
    )

    /**
     * A link type together with its attributes.
     *
     * @property linkType the string representation of the link type
     * @property deviceTrp optional device TRP value
     */
    @Keep
    data class LinkTypeWithAttrs(
        val linkType: String,
        val deviceTrp: Double?
    )

    /**
     * This interface declares no members; anything reached through LinkTypes must be defined as
     * extensions on its empty companion object.
     */
    @Keep
    interface LinkTypes {
        companion object
    }
}
