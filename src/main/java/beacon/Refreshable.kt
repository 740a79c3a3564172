/*
 * A device to reach, whose suspending resolveEndpointId gives its endpoint id: a DeviceFilter, an
 * AuthMaterialFetcher or a DiscoveredBeacon, the only kinds there are.
 */
package beacon

sealed interface Refreshable {
    suspend fun resolveEndpointId(): String
}
