/*
 * A suspend function object that factory-resets a peripheral through the UplinkSender's connector,
 * repeating the same connection sequence first.
 */
package app.sync

import beacon.DeviceFilter

internal class FactoryResetAction(
    private val outer: UplinkSender
) : suspend (List<String>) -> Unit {
    override suspend operator fun invoke(ids: List<String>) {
        val bt = outer.bleConnector
        val p = outer.peripheral

        bt.connectProfile(
            DeviceFilter(nameFilter = "", endpointIdFilter = p.endpointId)
        )
        bt.enableNotifications()
        val chunker = bt.readDeviceInfo()
        bt.initializeAccessory()
        outer.deregistrar.factoryResetDevice(
            ids.first(),
            outer.deregisterStrategy.resetTimeoutMillis(),
            bt,
            chunker,
            p.endpointId,
            p.smsn
        )
    }
}
