/*
 * The secured session with one connected end device, built by D2dRegistrationManager once secure
 * connect has the key (masterKey). It owns what the device sends: one ErrorEmitter, the handler
 * table that PacketRouter (router) routes each frame by (coverage acks, report and ping/pong events
 * under destination 27 with command class 2 and their command id, the metrics count under class
 * 11, app messages under 27, metrics records under destination 22, and the raw default), and the
 * LutDispatcher (resolver) over that table. start runs the router's loop until the link drops.
 * write sends an app message as ASL (operation from its type, sequence from its descriptor id) in a
 * flex frame secured with masterKey and addressed to the beacon's txId; subscribe streams the app
 * messages that arrive. Coverage tests run through one CoverageTestRunner, metrics uploads through
 * CoverageSendCallback, and register runs the registrar over this same link.
 */
package com.amazon.sidewalk.internal.d2d

import android.content.Context
import android.telephony.TelephonyManager
import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.OperationOne
import app.codec.OperationThree
import app.codec.OperationTwo
import app.codec.OperationZero
import app.coroutine.ByteChannelSelector
import app.halo.uplink.PduRequestHandler
import app.keys.SidewalkAccountManager
import app.model.Labeled
import app.norveto.SidewalkAuthRepository
import app.solnenex.LevelOne
import app.solnenex.DstMulticast
import app.solnenex.FlexCodec
import app.solnenex.LevelZero
import app.solnenex.SourceAddress
import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.util.CellSignalReader
import app.util.LocationReader
import beacon.scan.BeaconAdvertisement
import ble.protocol.BytesKey
import ble.protocol.BytesWithCommandKey
import ble.protocol.DefaultStringProvider
import ble.protocol.EmitterLookup
import ble.protocol.ErrorEmitter
import ble.protocol.LutDispatcher
import ble.protocol.PacketRouter
import ble.protocol.SpecialSequenceKey
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.register.DataFormat
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import com.amazon.sidewalk.internal.d2d.coverage.CoverageTestConfig
import com.amazon.sidewalk.internal.d2d.coverage.CoverageTestRunner
import com.amazon.sidewalk.internal.d2d.coverage.MessageChannelRelay
import com.amazon.sidewalk.internal.d2d.coverage.PingPongHandler
import com.amazon.sidewalk.internal.d2d.coverage.TestReportReceiver
import com.amazon.sidewalk.internal.register.DeviceRegistrar
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import diplomat.dsl.Delimiters
import diplomat.dsl.OpcodeZero
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import sidewalk.channel.MessageFlowSource

internal class DeviceSession(
    private val context: Context,
    deviceId: String,
    sidewalkId: String,
    smsn: String,
    previousAdvertisement: BeaconAdvertisement,
    val dataFormat: DataFormat,
    sidewalkBleConnector: SidewalkBleConnector,
    accessoryInfo: Chunker,
    val keyManager: SidewalkAccountManager,
    encryptedMessage: ByteArray,
    val flexCodec: FlexCodec,
    val aslCodec: AslCodec,
    authProvider: SidewalkAuthProvider,
    authMaterialsSyncer: SidewalkAuthRepository,
    haloService: HaloDatapublishApi,
    val logger: AndroidSidewalkLogger,
    private val terminated: AtomicBoolean,
    locationReader: LocationReader,
    private val edgeDeviceRegistrar: EdgeDeviceRegistrar,
    private val deregisterStrategy: DeregisterStrategy,
) {
    val endpointId = sidewalkId
    val rawBeacon = previousAdvertisement
    val status get() = rawBeacon.status
    val bluetooth = sidewalkBleConnector
    val amaCodec = accessoryInfo
    val masterKey = encryptedMessage

    val otaDeviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Set while a coverage test flow runs; a metrics upload is refused meanwhile. */
    val coverageTestLock = AtomicBoolean(false)

    /** The running metrics upload, if any. */
    var job: Job? = null

    private val errorEmitter = ErrorEmitter()
    private val messages = MessageFlowSource(errorEmitter)
    private val pingPong = PingPongHandler(errorEmitter, logger)

    val resolver = LutDispatcher(
        EmitterLookup(
            BytesWithCommandKey(0, Delimiters.APOSTROPHE) to MessageChannelRelay(errorEmitter),
            BytesWithCommandKey(1, Delimiters.APOSTROPHE) to MessageChannelRelay(errorEmitter),
            BytesWithCommandKey(2, Delimiters.APOSTROPHE) to TestReportReceiver(errorEmitter, logger),
            BytesWithCommandKey(3, Delimiters.APOSTROPHE) to pingPong,
            BytesWithCommandKey(4, Delimiters.APOSTROPHE) to pingPong,
            BytesWithCommandKey(5, Delimiters.APOSTROPHE) to pingPong,
            SpecialSequenceKey(Delimiters.APOSTROPHE) to PduRequestHandler(errorEmitter),
            BytesKey(Delimiters.APOSTROPHE) to messages,
            BytesKey(Delimiters.DOUBLE_QUOTE) to ByteChannelSelector(errorEmitter),
            DefaultStringProvider.INSTANCE to ByteChannelSelector(errorEmitter),
        )
    )

    val router = PacketRouter(bluetooth, amaCodec, flexCodec, masterKey, aslCodec, logger, errorEmitter, resolver.lut)

    private val coverageTestRunner = CoverageTestRunner(
        context, endpointId, deviceId, authMaterialsSyncer, authProvider, haloService, rawBeacon, bluetooth,
        masterKey, flexCodec, aslCodec, amaCodec, resolver, locationReader,
        CellSignalReader(context, context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager), logger,
    )

    suspend fun start() {
        router.runLoop()
    }

    suspend fun write(message: SidewalkMessage) {
        val operation = when (message.descriptor.type) {
            MessageType.Get -> OperationZero
            MessageType.Set -> OperationOne
            MessageType.Notify -> OperationTwo
            MessageType.Response -> OperationThree
        }
        val asl = aslCodec.encode(true, message.descriptor.id, operation, OpcodeZero.INSTANCE.opcode, 0, message.message)
        val txId = rawBeacon.txId.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
        val level = if (rawBeacon.isFrameIndicatorZero) LevelZero.INSTANCE else LevelOne.INSTANCE
        val frame = flexCodec.encodeSecurely(SourceAddress(Delimiters.APOSTROPHE), DstMulticast(txId), level, masterKey, asl, endpointId)
        bluetooth.bleManager.writeChunks(amaCodec, frame)
    }

    fun subscribe(): Flow<SidewalkMessage> = messages.observeUpdates().catch(ErrorMappingLambda(this))

    /** Ends the session: the router's loop and any coverage test or upload stop. */
    suspend fun stop() {
        if (terminated.getAndSet(true)) return
        logger.log(SidewalkLogLevel.INFO, "Stop the session with $endpointId.")
        otaDeviceScope.cancel()
        job?.cancel()
    }

    suspend fun disconnect() {
        stop()
        bluetooth.disconnect()
    }

    fun startCoverageTest(
        pingInterval: Int,
        testDuration: Int,
        shouldReceivePingPongProgress: Boolean,
    ): Flow<SidewalkResult<SidewalkCoverageTestEvent>> =
        coverageTestRunner.run(CoverageTestConfig(pingInterval, testDuration, shouldReceivePingPongProgress))
            .map<SidewalkCoverageTestEvent, SidewalkResult<SidewalkCoverageTestEvent>> { event ->
                logger.log(SidewalkLogLevel.INFO, "Coverage Test: Post event: $event")
                SidewalkResult.Success(event)
            }
            .onStart(EnableFlagLambda(this))
            .catch(FailureHandlerLambda(this))
            .onCompletion(ClearFlagLambda(this))

    suspend fun stopCoverageTest() {
        coverageTestRunner.stopTest()
    }

    /** Waits for the upload CoverageSendCallback starts, so its errors reach the caller. */
    suspend fun uploadDeviceMetrics(timeoutMillis: Long) {
        coroutineScope(CoverageSendCallback(this, timeoutMillis))
    }

    /**
     * Registers the device over this link: the registrar's commands go out on it and the replies
     * are read through this session's default handler. submitDevice ends the link when done.
     */
    suspend fun register(
        deregistrar: EdgeDeviceRegistrar,
        strategy: DeregisterStrategy,
        registrar: DeviceRegistrar,
        operation: DeviceOperation,
    ): Labeled = registrar.submitDevice(
        context, bluetooth, rawBeacon.txId, amaCodec, dataFormat, DeviceStateRetryLambda(this), operation, flexCodec,
    )
}
