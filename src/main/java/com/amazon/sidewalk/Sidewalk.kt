/*
 * The library's public start. An app builds it with what only the app has: its Context, its auth
 * provider, the network environment and the deregister strategy. It builds the cloud clients, the
 * auth-material repository, the scanner and the SidewalkClient over them, and hands each job on to
 * that client with the parts the call takes: a BLE connector of its own for every call that reaches
 * a device, and the client's registrars, account manager and flex codec. Scanning and the two
 * register flows are joined here from the bridge pieces, each logging under the client's name.
 */
package com.amazon.sidewalk

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.bridge.DeviceResultFlow
import app.bridge.RegisterConnectionFlow
import app.bridge.RegisterDeviceFlow
import app.bridge.RegisterErrorEmitter
import app.bridge.RegisterFailureEmitter
import app.bridge.ScanFailureHandler
import app.bridge.DescriptorRegisterLogFlow
import app.bridge.ConnectionRegisterLogFlow
import app.bridge.SidewalkClient
import app.codec.AslCodec
import app.norveto.SidewalkAuthRepository
import app.state.SidewalkBleConnector
import app.timesync.TimeSyncManager
import app.util.WrappingCounter
import app.util.logFlowWithDefaults
import beacon.scan.DeviceScanner
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.SidewalkDevice
import com.amazon.sidewalk.device.SidewalkDeviceDescriptor
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.d2d.D2dRegistrationManager
import com.amazon.sidewalk.remote.CertificateSigningRequest
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.RegisterResult
import com.amazon.sidewalk.result.RegistrationDetail
import com.amazon.sidewalk.result.SidewalkResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch

@Suppress("UNCHECKED_CAST")
public class Sidewalk(
    context: Context,
    private val authProvider: SidewalkAuthProvider,
    environment: NetworkEnvironment = NetworkEnvironment.Prod,
    deregisterStrategy: DeregisterStrategy = DeregisterStrategy.DEFAULT,
) {
    private val context = context.applicationContext
    private val logger = AndroidSidewalkLogger(1)
    private val haloService = HaloApiClient.createApi(this.context)
    private val registrationServiceV2 = SidewalkApiClient.createService(this.context, "V2")
    private val authMaterialsSyncer = SidewalkAuthRepository(this.context, haloService, authProvider, logger)

    internal val client = SidewalkClient(
        this.context,
        authProvider,
        environment,
        deregisterStrategy,
        logger,
        SidewalkApiClient.createService(this.context, "V1"),
        registrationServiceV2,
        haloService,
        RingClientsApiService.create(),
        authMaterialsSyncer,
        DeviceScanner(this.context, authMaterialsSyncer, logger),
        WrappingCounter(),
    )

    private val d2dConnector by lazy {
        D2dRegistrationManager(this.context, authProvider, registrationServiceV2, haloService, authMaterialsSyncer, client.accountCache, logger)
    }

    /** Each call that reaches a device gets a link of its own. */
    private fun connector() = SidewalkBleConnector(context, client.peripheralScanner, logger)

    /**
     * Scans for Sidewalk devices nearby: each one found, once, as a [SidewalkResult.Success]; a scan
     * that cannot run (Bluetooth or location off, no location permission) ends with a Failure.
     */
    public fun scan(): Flow<SidewalkResult<SidewalkDevice>> =
        (DeviceResultFlow(client.peripheralScanner.startScan()) as Flow<SidewalkResult<*>>)
            .catch { ScanFailureHandler(client)(this, it) }
            .logFlowWithDefaults(logger, SidewalkClient.serviceName, "scan") as Flow<SidewalkResult<SidewalkDevice>>

    public suspend fun registerDevice(smsn: String): SidewalkResult<RegistrationDetail> =
        client.registerDevice(smsn, connector(), client.registerClientV2, client.accountCache)

    public suspend fun registerDevice(sidewalkConnection: SidewalkConnection): SidewalkResult<RegistrationDetail> =
        client.registerConnection(sidewalkConnection, client.registerServiceV2, client.registerClientV2)

    /** Registers the device the descriptor names; the flow emits its [RegisterResult]. */
    public fun register(descriptor: SidewalkDeviceDescriptor): Flow<RegisterResult> {
        val flow = RegisterDeviceFlow(descriptor, connector(), client, client.registerServiceV1, client.registerClientV1, client.accountCache)
            .register().catch { RegisterErrorEmitter(client).emit(this, it) }
        return (DescriptorRegisterLogFlow(flow, client) as Flow<RegisterResult>).logFlowWithDefaults(logger, SidewalkClient.serviceName, "register", "descriptor:")
    }

    /** Registers the device at the other end of an open connection; the flow emits its [RegisterResult]. */
    public fun register(sidewalkConnection: SidewalkConnection): Flow<RegisterResult> {
        val flow = RegisterConnectionFlow(sidewalkConnection, client.registerServiceV1, client, client.registerClientV1)
            .register().catch { RegisterFailureEmitter(client).emit(this, it) }
        return (ConnectionRegisterLogFlow(flow, client) as Flow<RegisterResult>)
            .logFlowWithDefaults(logger, SidewalkClient.serviceName, "register", "sidewalkConnection:")
    }

    public suspend fun provisionRemoteCertificate(csr: CertificateSigningRequest): AuthenticateRemoteDeviceResult =
        client.provisionRemoteCertificate(csr)

    public suspend fun deregisterDevice(smsn: String): SidewalkResult<Unit> = client.deregisterDevice(smsn)

    public suspend fun deregisterDeviceFactoryReset(smsn: String): SidewalkResult<Unit> =
        client.deregisterDeviceFactoryReset(smsn, connector())

    public suspend fun deregister(sidewalkId: String): SidewalkResult<Unit> = client.deregister(sidewalkId)

    public suspend fun deregisterFactoryReset(sidewalkId: String): SidewalkResult<Unit> =
        client.deregisterFactoryReset(sidewalkId, connector())

    public suspend fun clearAccountCache(): SidewalkResult<Unit> = client.clearAccountCache(client.accountCache)

    public suspend fun secureConnectDevice(smsn: String): SidewalkResult<SidewalkConnection> {
        val connector = connector()
        val aslCodec = AslCodec(logger)
        return client.secureConnectDevice(smsn, d2dConnector, connector, client.connectionHelper, aslCodec, timeSync(connector, aslCodec))
    }

    public suspend fun secureConnect(descriptor: SidewalkDeviceDescriptor): SidewalkResult<SidewalkConnection> {
        val connector = connector()
        val aslCodec = AslCodec(logger)
        return client.secureConnect(descriptor, d2dConnector, connector, client.connectionHelper, aslCodec, timeSync(connector, aslCodec))
    }

    private fun timeSync(connector: SidewalkBleConnector, aslCodec: AslCodec) =
        TimeSyncManager(context, haloService, authProvider, connector, logger, client.connectionHelper, aslCodec)
}
