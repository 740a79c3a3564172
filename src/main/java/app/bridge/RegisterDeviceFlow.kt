/*
 * Turns a device descriptor into a target the BLE connector can reach, connects to it, then
 * registers it along one of two paths, chosen by whether the connected device is out of box. Both
 * paths end in the same register call with RegisterV1 and the session's current connection helper.
 * Only the path of a device registered before runs the reset step and builds auth material from the connected device's
 * SMSN. Failures are thrown rather than emitted, so the collector must catch them.
 */
package app.bridge

import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import com.amazon.sidewalk.internal.register.DeviceRegistrar
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import com.amazon.sidewalk.result.RegisterResult
import app.keys.SidewalkAccountManager
import app.model.SidewalkOnlyId
import app.model.WirelessSidewalkId
import app.state.SidewalkBleConnector
import beacon.AuthMaterialFetcher
import beacon.DeviceFilter
import beacon.DiscoveredBeacon
import beacon.Refreshable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Registers the device described by a [SidewalkDeviceDescriptor]: a concrete [SidewalkDevice]
 * is used as found, any other descriptor becomes a [DeviceFilter]. Emits
 * [RegisterResult.Success] once a wireless device id has been obtained.
 */
internal class RegisterDeviceFlow(
    private val descriptor: SidewalkDeviceDescriptor,
    private val connector: SidewalkBleConnector,
    private val session: SidewalkClient,
    private val edgeRegistrar: EdgeDeviceRegistrar,
    private val deviceRegistrar: DeviceRegistrar,
    private val accountManager: SidewalkAccountManager,
) {
    /**
     * The flow is cold: scanning, connecting and registration run again on every collection and
     * never at construction.
     */
    fun register(): Flow<RegisterResult> = flow {
        // A SidewalkDevice already carries scanned data and auth material, while any other
        // descriptor supplies only name and endpoint-id filters for matching.
        val device: Refreshable = when (descriptor) {
            is SidewalkDevice -> DiscoveredBeacon(
                descriptor.name, descriptor.endpointId, descriptor.rssi, descriptor.bluetoothDevice, descriptor.rawBeacon,
                descriptor.authMaterial
            )
            else -> DeviceFilter(descriptor.nameFilter, descriptor.endpointIdFilter)
        }
        val connected = connector.scanAndConnect(device)
        val ids = if (connected.status.requiresRegistration()) {
            deviceRegistrar.register(session.context, connector, device, operation = DeviceOperation.RegisterV1, flexCodec = session.connectionHelper)
        } else {
            // Registered before: reset the device first, then register it by the SMSN it was found with.
            val resetTimeoutMs = session.deregisterStrategy.resetTimeoutMillis()
            edgeRegistrar.resetAndUnregisterDevice(connector, device, resetTimeoutMs)
            val authMaterial = AuthMaterialFetcher(connected.smsn, session.authMaterialsSyncer)
            deviceRegistrar.register(session.context, connector, authMaterial, operation = DeviceOperation.RegisterV1, flexCodec = session.connectionHelper)
        }
        // Only the first element of the returned pair decides the outcome.
        when (val id = ids.first) {
            is WirelessSidewalkId -> {
                // Best-effort cleanup; a failure here still reports success.
                runCatching { accountManager.removeStored(id.name) }
                emit(RegisterResult.Success(id.wirelessId, id.name))
            }
            is SidewalkOnlyId -> throw Throwable("Failed to obtain wirelessDeviceID during registration")
        }
    }
}
