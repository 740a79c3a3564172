/*
 * Runs one gateway pass: it scans for peripherals in gateway mode, collects the config spec and
 * pending downlinks of every scan result that carries a downlink message, then hands each device
 * id's downlinks to an uplink-sending state under retry. run() drains the whole scan flow with
 * fold before any sending starts, so nothing is sent until the scan flow completes. Sending runs
 * on a shared ten-thread dispatcher, but one device group at a time, because each executeOperation
 * call suspends until it returns.
 */
package app.sync

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.state.SidewalkBleConnector
import app.norveto.SidewalkAuthRepository
import app.util.ContextGuard
import app.util.Operation
import app.util.WrappingCounter2
import app.util.executeWithRetryLogged
import app.util.toChannelFlow
import beacon.scan.ConfigSpec
import beacon.scan.DeviceScanner
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.halo.DownlinkDiplomat.Body.Command.V1.V1Data.DeviceInfo
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.fold
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext

/**
 * The makeBeelee factory is called once per device group, so each group gets a fresh
 * SidewalkBleConnector unless the caller passes another factory.
 */
class GatewayAction(
    private val context: Context,
    private val sequenceNumber: WrappingCounter2,
    private val authProvider: SidewalkAuthProvider,
    private val peripheralScanner: DeviceScanner,
    private val haloService: HaloDatapublishApi,
    private val authMaterialsSyncer: SidewalkAuthRepository,
    override val logger: AndroidSidewalkLogger,
    private val deregistrar: EdgeDeviceRegistrar,
    private val deregisterStrategy: DeregisterStrategy,
    private val dispatcher: ContextGuard?,
    private val makeBeelee: () -> SidewalkBleConnector = {
        SidewalkBleConnector(context, peripheralScanner, logger)
    }
) : Operation {

    override val name = "Gateway operation"

    override suspend fun run() {
        logger.log(SidewalkLogLevel.DEBUG, "[DEBUG] ApiAction.execute()")

        // mapNotNull drops results whose downlinkMessage() is null, so only results with a message
        // reach the fold.
        val devicesFlow = peripheralScanner.startScan(forGateway = true)
            .toChannelFlow()
            .mapNotNull { it.downlinkMessage() }

        // One mutable pair is reused: first gets one config spec per message, second gets every
        // downlink flattened; two messages with 2 and 3 downlinks give 2 specs and 5 DeviceInfo
        // entries.
        val (devices, downlinkMessages) = devicesFlow.fold(
            Pair(arrayListOf<ConfigSpec>(), arrayListOf<DeviceInfo>()),
            { acc, downlink ->
                acc.also {
                    acc.first.add(downlink.configSpec)
                    acc.second.addAll(downlink.downlinks)
                }
            }
        )

        // Emptiness is judged by config specs, so a message with no downlinks still counts as a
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
                val flag = FlagPair(values)
                // Each call suspends until its retries finish, so device groups are handled one
                // after another.
                executeOperation(this@GatewayAction, flag, values.first().configSpec)
            }
        }
    }

    /**
     * Flags of the downlinks that share one device id.
     */
    private class FlagPair(inFlags: List<DeviceInfo>) {
        /**
         * Keeps only each DeviceInfo's general.flags, in input order.
         */
        private val flags = inFlags.map { it.general.flags }
    }

    private suspend fun executeOperation(action: GatewayAction, flag: FlagPair, f: ConfigSpec): List<*> {
        val operation = State.UplinkSender(
            flag,
            action.context,
            action.authProvider,
            action.sequenceNumber,
            action.haloService,
            action.dispatcher,
            action.deregistrar,
            action.deregisterStrategy,
            action.makeBeelee(), f,
            action.logger
            )

        // A null result from the retry helper becomes an empty list.
        return operation.executeWithRetryLogged() ?: emptyList<Any>()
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
