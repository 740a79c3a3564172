/*
 * Registers over an already open connection instead of scanning for a device. The connection's
 * secure communicator performs the registration with the session's deregister strategy. The
 * returned id decides whether one success is emitted or an error is thrown for the caller to
 * catch.
 */
package app.bridge

import com.amazon.sidewalk.SidewalkConnection
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import com.amazon.sidewalk.internal.register.DeviceRegistrar
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import com.amazon.sidewalk.result.RegisterResult
import app.model.SidewalkOnlyId
import app.model.WirelessSidewalkId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Drives the connection-object path: registers through an existing `SidewalkConnection`
 * by calling `secureCommunicator.register` directly.
 */
internal class RegisterConnectionFlow(
    private val connection: SidewalkConnection,
    private val edgeRegistrar: EdgeDeviceRegistrar,
    private val session: SidewalkClient,
    private val deviceRegistrar: DeviceRegistrar,
) {
    fun register(): Flow<RegisterResult> = flow {
        // The cast requires a SidewalkConnectionImpl; any other implementation fails with
        // ClassCastException when the flow is collected.
        when (val ids = (connection as SidewalkConnectionImpl).secureCommunicator.register(edgeRegistrar, session.deregisterStrategy, deviceRegistrar, DeviceOperation.RegisterV1)) {
            is WirelessSidewalkId -> emit(RegisterResult.Success(ids.wirelessId, ids.name))
            is SidewalkOnlyId -> throw Throwable("Failed to obtain wirelessDeviceID during registration")
        }
    }
}
