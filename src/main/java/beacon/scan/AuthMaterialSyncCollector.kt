/*
 * Attaches auth materials to each discovered device, turning a DiscoveredDevice into a
 * ScannedDevice. A lookup key is chosen from the beacon's format and frame indicator and handed
 * to the scanner's authMaterialsSyncer. If the lookup fails with a ProvisioningError, the device is
 * logged and dropped. The exception is when rethrowRequestError is set and the cause is a
 * RequestError, which is then rethrown. A beacon with an unknown frame indicator is dropped too.
 */
package beacon.scan

import app.error.CodedError305
import app.error.ProvisioningError
import app.error.RequestingError as RequestError
import app.norveto.BaseType
import app.norveto.SidewalkIdKey
import app.norveto.SmsnKey
import app.norveto.TxId
import com.amazon.sidewalk.SidewalkLogLevel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Resolve the auth materials of each device from its beacon's transaction id
 */
internal class AuthMaterialSyncCollector(
    private val downstream: FlowCollector<ScannedDevice>,
    private val scanner: DeviceScanner,
    private val rethrowRequestError: Boolean,
) : FlowCollector<DiscoveredDevice> {
    override suspend fun emit(device: DiscoveredDevice) {
        val resolvedDevice =
            try {
                val advertisement = device.rawBeacon
                val key =
                    if (advertisement.isLongFormat) {
                        SmsnKey(advertisement.txId)
                    } else {
                        when (advertisement.frameIndicator) {
                            0 -> TxId(advertisement.txId, BaseType.TIME_BASE)
                            1 -> TxId(advertisement.txId, BaseType.COUNTER_BASE)
                            2 -> SidewalkIdKey(advertisement.txId)
                            else -> throw CodedError305(FrameIndicatorErrorFactory(advertisement))
                        }
                    }
                val authMaterial = scanner.authMaterialsSyncer.resolveDevice(key)
                ScannedDevice(
                    device.name,
                    device.rssi,
                    device.bluetoothDevice,
                    advertisement,
                    authMaterial,
                )
            } catch (e: CodedError305) {
                scanner.logger.log(SidewalkLogLevel.INFO, "Ignore device with an invalid frame indicator, error=$e")
                null
            } catch (e: ProvisioningError) {
                // Any exception other than these two from key selection or resolution propagates
                // and ends collection.
                if (rethrowRequestError && e.cause is RequestError) {
                    throw e.cause as RequestError
                } else {
                    scanner.logger.log(SidewalkLogLevel.INFO, "AuthMaterial Sync failed and ignore it, error=$e")
                    null
                }
            }

        if (resolvedDevice != null) {
            downstream.emit(resolvedDevice)
        }
    }
}
