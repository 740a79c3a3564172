/*
 * A device to reach, resolved by a suspending refresh to its endpoint id: a DeviceFilter, an
 * AuthMaterialFetcher or a DiscoveredBeacon, the only kinds there are.
 */
package beacon

sealed interface Refreshable {
    suspend fun refresh(): String
}
