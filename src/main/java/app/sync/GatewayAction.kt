/*
 * Runs one gateway pass: it scans for peripherals in gateway mode and, as each one is found, syncs
 * its time when its beacon counts instead of telling the time, and uplinks its beacon, collecting
 * the device and the downlinks the cloud returns. It then hands each device id's downlinks to
 * that device over a DownlinkSession and uplinks the device's answer as a data update, under
 * retry. run() drains the whole scan flow with fold before any downlink goes out, so no device is
 * connected for downlinks until the scan flow completes. Delivery runs on a shared ten-thread
 * dispatcher, but one device group at a time, because each group suspends until it is done.
 */
package app.sync

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.gateway.DownlinkSession
import app.state.SidewalkBleConnector
import app.norveto.SidewalkAuthRepository
import app.util.LocationReader
import app.util.Operation
import app.util.RangeCounter
import app.util.execute
import app.util.executeWithRetryLogged
import app.util.reportError
import app.util.toChannelFlow
import beacon.scan.ScannedDevice
import beacon.scan.DeviceScanner
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.halo.DownlinkDiplomat.Body.Command.V1.V1Data.DeviceInfo
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.withContext

/**
 * The makeConnector factory is called for each connection a pass may open (a time sync, a downlink
 * session, the factory reset an uplink may be asked for), so each gets a fresh SidewalkBleConnector
 * unless the caller passes another factory.
 */
internal class GatewayAction(
    private val context: Context,
    private val sequenceNumber: RangeCounter,
    private val authProvider: SidewalkAuthProvider,
    private val peripheralScanner: DeviceScanner,
    private val haloService: HaloDatapublishApi,
    private val authMaterialsSyncer: SidewalkAuthRepository,
    override val logger: AndroidSidewalkLogger,
    private val deregistrar: EdgeDeviceRegistrar,
    private val deregisterStrategy: DeregisterStrategy,
    private val locationSource: LocationReader?,
    private val makeConnector: () -> SidewalkBleConnector = {
        SidewalkBleConnector(context, peripheralScanner, logger)
    }
) : Operation {

    override val name = "Gateway operation"

    override suspend fun run() {
        logger.log(SidewalkLogLevel.DEBUG, "[DEBUG] ApiAction.execute()")

        // Every device found reaches the fold, with the downlinks its uplink got (none when the
        // uplink failed).
        val devicesFlow = MappedFlow(ForwardingFlow(peripheralScanner.startScan(lowLatency = true).toChannelFlow()), this)

        // One mutable pair is reused: first gets one device per message, second gets every
        // downlink flattened; two messages with 2 and 3 downlinks give 2 devices and 5 DeviceInfo
        // entries.
        val (devices, downlinkMessages) = devicesFlow.fold(
            Pair(arrayListOf<ScannedDevice>(), arrayListOf<DeviceInfo>()),
            { acc, downlink ->
                acc.also {
                    acc.first.add(downlink.device)
                    acc.second.addAll(downlink.downlinks)
                }
            }
        )

        // Emptiness is judged by devices, so a message with no downlinks still counts as a
        // found device; the grouped map is then empty and nothing is sent.
        if (devices.isEmpty()) {
            logger.log(SidewalkLogLevel.INFO, "[DEBUG] No PAN devices found from mobile gateway.")
            return
        }
        logger.log(SidewalkLogLevel.DEBUG, "[DEBUG] devices = ${devices.map { it.toString() }}")
        logger.log(SidewalkLogLevel.DEBUG, "[DEBUG] downlinkMessages = $downlinkMessages")
        // groupBy keeps first-seen key order and arrival order within each list, so one device's
        // downlinks from several messages end up together.
        val downlinks = downlinkMessages.groupBy { it.general.deviceId }
        logger.log(SidewalkLogLevel.DEBUG, "[DEBUG] downlinks (group by txId) = $downlinks")

        withContext(executor) {
            downlinks.forEach { (deviceId, values) ->
                try {
                    val session =
                        DownlinkSession.establishSession(makeConnector(), deviceId, authMaterialsSyncer, context, logger)
                    try {
                        // Each payload is the hex of one message for the device.
                        session.send(values.map { downlink ->
                            downlink.data.payload.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        })
                        val answer = session.receive()
                        val (txId, mode) = session.parseResponse(answer)
                        val update = DataUpdateUplink(answer, session.peripheralDevice.rssi, txId, mode)
                        // Each call suspends until its retries finish, so device groups are handled
                        // one after another.
                        executeOperation(this@GatewayAction, update, session.peripheralDevice)
                    } finally {
                        session.disconnect()
                    }
                } catch (error: Throwable) {
                    onError(error, logger)
                }
            }
        }
    }

    /** A scanned device and the downlinks the cloud returned for its beacon. */
    internal class DeviceDownlinks(val device: ScannedDevice, val downlinks: List<DeviceInfo>)

    /**
     * Syncs the device's time first when its beacon carries a counter-based txId (frame indicator
     * 1), then uplinks its beacon and asks for its downlinks; a failed uplink gives none.
     */
    internal suspend fun ScannedDevice.downlinkMessage(): DeviceDownlinks {
        if (rawBeacon.frameIndicator == 1) {
            TimeSyncTask(
                context, authProvider, this, haloService, makeConnector(), authMaterialsSyncer, logger,
                deregistrar, deregisterStrategy,
            ).execute()
        }
        val downlinks = executeOperation(this@GatewayAction, SecureFlags(true), this)
        return DeviceDownlinks(this, downlinks.filterIsInstance<DeviceInfo>())
    }

    override fun onError(error: Throwable, logging: SidewalkLogging) {
        this.reportError(error, logging)
    }

    private suspend fun executeOperation(action: GatewayAction, uplinkType: FlagPair, peripheral: ScannedDevice): List<*> {
        val operation = UplinkSender(
            uplinkType,
            action.context,
            action.authProvider,
            action.sequenceNumber,
            action.haloService,
            action.locationSource,
            action.deregistrar,
            action.deregisterStrategy,
            action.makeConnector(), peripheral,
            action.logger
            )

        // A null result from the retry helper becomes an empty list.
        return operation.executeWithRetryLogged() as List<*>? ?: emptyList<Any>()
    }

    companion object {

        /**
         * Shared by all instances through the companion object; run() switches onto it only for
         * the sending phase.
         */
        private val executor: ExecutorCoroutineDispatcher =
            Executors.newFixedThreadPool(10).asCoroutineDispatcher()
    }
}
