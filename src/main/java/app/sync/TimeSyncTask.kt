/*
 * Runs one time-synchronisation pass against a BLE peripheral and stores the resulting time delta.
 * run connects through the connector in a fixed order (scan by endpoint id, enable notifications,
 * read device info, initialise the accessory). It then builds a TimeSyncManager with a FlexCodec
 * and an AslCodec, and passes it the peripheral, the chunker and the deregistration settings. The
 * returned delta is persisted and returned. Failures are rethrown, with one unwrapping case, and
 * the connection is closed on every path.
 */
package app.sync

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.error.RequestingError
import app.error.RespTimeError
import app.solnenex.FlexCodec
import app.gps.TimeDeltaUtils
import app.state.SidewalkBleConnector
import app.timesync.TimeSyncManager
import app.norveto.SidewalkAuthRepository
import app.util.Operation
import app.util.reportError
import beacon.DeviceFilter
import beacon.scan.ScannedDevice
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogging
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar

internal class TimeSyncTask(private val context: Context,
                   private val authProvider: SidewalkAuthProvider,
                   private val peripheral: ScannedDevice,
                   private val haloService: HaloDatapublishApi,
                   private val bleConnector: SidewalkBleConnector,
                   private val authMaterialsSyncer: SidewalkAuthRepository,
                   override val logger: AndroidSidewalkLogger,
                   private val deregistrar: EdgeDeviceRegistrar,
                   private val deregisterStrategy: DeregisterStrategy): Operation {
    override val name: String
        get() = "Time Sync"


    override suspend fun run(): Long {
        return try {
            bleConnector.connectProfile(DeviceFilter(nameFilter = "", endpointIdFilter = peripheral.endpointId))
            bleConnector.enableNotifications()
            // The chunker from readDeviceInfo is later handed to syncTime, so these connection
            // steps complete before the manager is built.
            val chunker = bleConnector.readDeviceInfo()
            bleConnector.initializeAccessory()
            val codec = FlexCodec(context, authMaterialsSyncer, logger)

            val manager = TimeSyncManager(
                context = context,
                haloService = haloService,
                authProvider = authProvider,
                bleConnector = bleConnector,
                logger = logger,
                flexCodec = codec,
                aslCodec = AslCodec(logger)
            )
            val result = manager.syncTime(peripheral, chunker, deregistrar, deregisterStrategy)
            // The delta is saved before it is returned, so a failure while saving propagates as an
            // error instead of yielding a value.
            TimeDeltaUtils.setTimeDelta(context, result)
            result
        } catch (error: Throwable) {
            // A response-time error that wraps a request error is reported as the request error itself
            val requestingError = error.cause
            if (error is RespTimeError && requestingError is RequestingError) {
                throw requestingError
            }
            // Any other throwable is rethrown unchanged, including a RespTimeError whose cause is
            // not a RequestingError.
            throw error
        } finally {
            // Runs after success and after every rethrow.
            bleConnector.disconnect()
        }
    }

    override fun onError(error: Throwable, logging: SidewalkLogging) {
        // Delegates to the shared reportError extension with the supplied logging.
        this.reportError(error, logging)
    }
}
