/*
 * A Refreshable whose resolveEndpointId returns the endpoint ID filter; the name filter is not
 * kept as a property.
 */
package beacon

class DeviceFilter(nameFilter: String, endpointIdFilter: String) : Refreshable {
    constructor(endpointIdFilter: String) : this("", endpointIdFilter)

    val endpointIdFilter: String = endpointIdFilter
    override suspend fun resolveEndpointId(): String {
        return endpointIdFilter
    }
}
