/*
 * Builds a Passthru uplink, submits it with retries, and returns the device info found in the
 * downlinks that come back. execute hands this Retryable to executeWithRetryLogged, which drives
 * run, and isRetryable and onError cover failures. run builds the diplomat in createDiplomat, adds
 * auth headers in an UplinkRequest, and passes the headers and body to haloService.sendUplink. It
 * then unwraps the response, with FactoryResetAction to run the factory reset the cloud may ask
 * for, and decodes each base64 downlink into a DownlinkDiplomat.
 */
package app.sync

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.error.NetworkRequestError
import app.error.ServerErrorWrapper
import app.state.SidewalkBleConnector
import app.util.LocationReader
import app.util.DeviceIdStore
import app.util.HexByteFormatter
import app.util.Retryable
import app.util.RangeCounter
import app.util.executeWithRetryLogged
import app.util.fetchAuthToken
import app.util.reportError
import app.util.toRequestError
import beacon.scan.ScannedDevice
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.RequestUtils
import com.amazon.sidewalk.internal.api.halo.Diplomat
import com.amazon.sidewalk.internal.api.halo.DownlinkDiplomat
import com.amazon.sidewalk.internal.api.uplink.UplinkRequest
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import com.google.gson.Gson
import crypto.util.Base64Utils.decodeBase64
import diplomat.dsl.DataBuilder
import diplomat.dsl.applyData
import diplomat.dsl.buildDiplomat
import java.net.SocketTimeoutException
import java.util.UUID

internal class UplinkSender(
    /** Selects which device info, if any, the uplink carries. */
    private val uplinkType: FlagPair,
    private val context: Context,
    private val authProvider: SidewalkAuthProvider,
    private val sequenceNumber: RangeCounter,
    private val haloService: HaloDatapublishApi,
    private val locationSource: LocationReader?,
    internal val deregistrar: EdgeDeviceRegistrar,
    internal val deregisterStrategy: DeregisterStrategy,
    internal val bleConnector: SidewalkBleConnector,
    internal val peripheral: ScannedDevice,
    override val logger: AndroidSidewalkLogger
    ) : Retryable {

    /* ---------------------  Build & send  --------------------- */
    override val name: String get() = "Uplink"
    override val log: SidewalkLogging get() = logger
    override val retryDelayRange: LongRange get() = 1_000L..5_000L   // delay range between retries
    /**
     * Only a NetworkRequestError wrapping a SocketTimeoutException, or a ServerErrorWrapper with
     * code 429 or 503, is retryable; && binds tighter than ||, so code 500 returns false.
     */
    override fun isRetryable(e: Throwable) =
        e is NetworkRequestError && e.cause is SocketTimeoutException ||
                e is ServerErrorWrapper && (e.serverError.statusCode == 429 || e.serverError.statusCode == 503)

    override suspend fun run(): Any? {
        val diplomat = createDiplomat()
        val headers = RequestUtils.buildDefaultHeaders(HaloApiClient, fetchAuthToken(authProvider), context)

        val request = UplinkRequest(
            headers,
            diplomat,
            uplinkType.skipUplink,
            uplinkType.getDownlinks)

        // The request is split back into its first two components, so the body passed on carries
        // the diplomat and the uplinkType flags.
        val (requestHeaders, body) = request
        val response = try {
            haloService.sendUplink(requestHeaders, body)
        } catch (e: Throwable) {
            // Any failure of the call leaves run as the error built by toRequestError rather than
            // the raw exception.
            throw e.toRequestError()
        }
        val (_, uplinkResponse) = with(HaloApiClient) {
            response.extractBody(FactoryResetAction(this@UplinkSender))
        }
        val downlinkMessages = uplinkResponse.downlinkMessages

        val diplomatList = downlinkMessages.map {
                downlink ->
            logger.log(SidewalkLogLevel.DEBUG, "[DEBUG] map: downlink = $downlink\ndownlink.decodeBase64() = ${downlink.decodeBase64()}")
            // Each downlink is base64-decoded and parsed with the shared Gson; text Gson cannot
            // parse throws out of run and fails the whole attempt.
            gson.fromJson(downlink.decodeBase64(), DownlinkDiplomat::class.java).also {
                logger.log(SidewalkLogLevel.DEBUG, "[DEBUG] Downlink diplomat: $it")
            }
        }
        // Keeps only diplomats whose first body entry's first v1 command has device info, then
        // concatenates those lists: three downlinks where one holds two entries give two items,
        // and no downlinks give an empty list.
        return diplomatList.filter {
            it.body.isNotEmpty() &&
                    it.body[0].command.v1.isNotEmpty() &&
                    it.body[0].command.v1[0].data.deviceInfo.isNotEmpty()
        }
            .flatMap { it.body[0].command.v1[0].data.deviceInfo }
    }

    /* -------- generic retry scaffolding -------- */
    override suspend fun execute() =
        executeWithRetryLogged()

    override fun onError(
        error: Throwable,
        logger: SidewalkLogging
    ): Unit = reportError(error, logger)

    /* ---------------------------------------------------------- */
    /*  Helpers                                                   */
    /* ---------------------------------------------------------- */
    fun createDiplomat(): Diplomat {
        val gatewayId = DeviceIdStore.getDeviceId(context)
        val deltaPref = context.getSharedPreferences("time_delta_pref", Context.MODE_PRIVATE)
        val delta = deltaPref.getLong("delta", 0L)
        // The stored delta is added as whole seconds, defaulting to 0, and milliseconds are
        // dropped: 1_700_000_123_456 with delta 5 gives 1_700_000_128_000.
        val ts = (System.currentTimeMillis() / 1_000L + delta) * 1_000L
        // Every call advances the counter, so each built diplomat gets a new seq.
        val seq = sequenceNumber.next()
        // One timestamp fills all three context time slots, and the context UUID is separate from
        // messageId.
        return buildDiplomat(seq, gatewayId, Diplomat.Context(UUID.randomUUID().toString(), ts, ts, ts, gatewayId)) {
            message = "Passthru"
            datatype = "PassthruType"
            addBody({
                configureData {
                    addGatewayInfo({
                        configureGeneral(gatewayId) {
                            type = "halo_gateway_mobile_app"
                        }
                        location = locationSource?.lastLocation()?.let {
                            Diplomat.Body.Data.GatewayInfo.Location(
                                it.latitude, it.longitude, it.altitude,
                                if (it.hasAccuracy()) it.accuracy.toDouble() else null,
                                if (it.hasVerticalAccuracy()) it.verticalAccuracyMeters.toDouble() else null,
                                it.time,
                            )
                        }
                    })
                    // Beacon events (SecureFlags) take payload, txId and flags from
                    // peripheral.rawBeacon with the peripheral's rssi, data updates carry their own
                    // fields, and AllFlags, the uplink without a payload, adds no device info.
                    when (uplinkType) {
                        is SecureFlags -> {
                            val beacon = peripheral.rawBeacon
                            addDeviceInfo(
                                beacon.specificPayload.joinToString("", transform = HexByteFormatter),
                                peripheral.rssi,
                                beacon.txId,
                                beacon.flags,
                                "Sidewalk.reportBeaconEvent"
                            )
                        }
                        is DataUpdateUplink -> addDeviceInfo(
                            uplinkType.payload.joinToString("", transform = HexByteFormatter),
                            uplinkType.rssi,
                            uplinkType.txId,
                            uplinkType.flags,
                            "Sidewalk.dataUpdate"
                        )
                        is AllFlags -> Unit
                    }
                }
                target = "halo.cloud"
                correlationId = UUID.randomUUID().toString()
                type = "halo-console-processor"
            })
        }
    }



    /* ---------------------------------------------------------- */
    /*  Constants                                                 */
    /* ---------------------------------------------------------- */
    companion object {
        /**
         * Shared by all senders for parsing downlinks.
         */
        private val gson = Gson()
    }
}

/** Adds one BLE passthrough device entry to the uplink data. */
private fun DataBuilder.addDeviceInfo(
    payload: String,
    rssi: Int,
    txId: String,
    flags: Int,
    eventTypeString: String
) {
    // Every entry is keyed by txId with the same fixed general fields; only eventType comes from
    // the caller.
    buildDeviceInfos({
        configureGeneral(txId) {
            version = "1.0"
            eventType = eventTypeString
            event = "passthrough"
            instance = "discovered"
            protocol = "BLE"
        }
        applyData(flags, rssi, payload) {
            this.partnerId = 0
            version = "3.1"
        }
    })
}
