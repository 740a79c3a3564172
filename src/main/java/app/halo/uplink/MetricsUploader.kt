/*
 * Uploads an end node's metrics over BLE. It checks that the beacon is recognized and the link is
 * up, then sends an encrypted upload request. Next it reads back how many metrics records the node
 * holds and pulls each record in turn. The request is an ASL-encoded command wrapped in a secure
 * flex message, addressed to the beacon's transmit id and sent in chunks. Replies are taken from
 * the dispatcher's lookup table by delimiter key, so the request must be written before the count
 * or any payload is read.
 */
package app.halo.uplink

import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.OperationZero
import app.error.ErrorCodeWithValue327
import app.error.MetricsUploadError
import app.error.MetricsNoConnectionError
import app.error.NoMetricsError
import app.error.UnregisteredDeviceError
import app.error.MetricsWriteError
import app.error.MetricsReadError
import app.solnenex.DstMulticast
import app.solnenex.FlexCodec
import app.solnenex.LevelOne
import app.solnenex.LevelZero
import app.solnenex.SourceAddress
import app.keys.SidewalkAccountManager
import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.util.BleConstants
import app.util.HexByteFormatter
import beacon.scan.BeaconAdvertisement
import ble.protocol.Emitter
import ble.protocol.LutDispatcher
import com.amazon.sidewalk.errors.SidewalkError
import diplomat.dsl.Delimiters
import diplomat.dsl.OpcodeEleven
import java.util.Locale
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class MetricsUploader(
    val endpointId: String,
    val rawBeacon: BeaconAdvertisement,
    val bleConnector: SidewalkBleConnector,
    val amaCodec: Chunker,
    val flexCodec: FlexCodec,
    val masterKey: ByteArray,
    val keyManager: SidewalkAccountManager,
    val aslCodec: AslCodec,
    val collector: LutDispatcher,
    val logger: AndroidSidewalkLogger
) {

    /**
     * The endpointId parameter shadows the property of the same name. Here the parameter is used
     * for key removal, while writeUploadRequest uses the property.
     */
    suspend fun uploadMetrics(
        endpointId: String,
        timeoutMillis: Long
    ) {
        if (!rawBeacon.isRecognized) {
            throw UnregisteredDeviceError.INSTANCE
        }
        if (!bleConnector.isConnected) {
            throw MetricsNoConnectionError.INSTANCE
        }
        try {
            writeUploadRequest()
        } catch (e: Throwable) {
            logger.log(
                com.amazon.sidewalk.SidewalkLogLevel.ERROR,
                "Failed to write metrics count to end node, error=" + e
            )
            throw MetricsWriteError { e }
        }
        logger.log(
            com.amazon.sidewalk.SidewalkLogLevel.INFO,
            "Write upload device metrics request to device succeeded."
        )
        val metricsCount = try {
            readMetricsCount()
        } catch (e: Throwable) {
            // Only this error type clears the stored keys for the endpoint before the failure is
            // wrapped. Any other error leaves the stored keys in place.
            if (e is ErrorCodeWithValue327) {
                keyManager.removeStored(endpointId)
            }
            logger.log(
                com.amazon.sidewalk.SidewalkLogLevel.ERROR,
                "Failed to read metrics count from end node, error=" + e
            )
            throw MetricsReadError { e }
        }

        logger.log(
            com.amazon.sidewalk.SidewalkLogLevel.INFO,
            "Received number of metrics: $metricsCount from upload device metrics response."
        )
        // A zero count fails outright. A negative count skips the loop and still logs full
        // success.
        if (metricsCount == 0) {
            throw NoMetricsError.INSTANCE
        }
        val errors = mutableListOf<Throwable>()
        // Records are read independently, so one failure does not stop the rest. For example, a
        // count of 3 with one failed read ends in MetricsUploadError(1, 3, [that error]).
        for (i in 0 until metricsCount) {
            kotlin.runCatching {
                readMetricsPayload(timeoutMillis)
                logger.log(
                    com.amazon.sidewalk.SidewalkLogLevel.INFO,
                    "Uploaded ${i + 1} out of $metricsCount expected messages to Amazon Sidewalk Metrics Service."
                )
            }.onFailure { error ->
                // A cancelled caller leaves the loop with its cancellation.
                currentCoroutineContext().ensureActive()
                if (error is SidewalkError.CommandDeniedDeviceReset) {
                    // Rethrowing from onFailure leaves the loop at once, so the remaining records
                    // are never read and earlier errors are dropped.
                    throw error
                }
                logger.log(
                    com.amazon.sidewalk.SidewalkLogLevel.ERROR,
                    "Collect metrics failed, error=$error"
                )
                errors.add(error)
            }
        }
        when {
            errors.isEmpty() -> {
                logger.log(
                    com.amazon.sidewalk.SidewalkLogLevel.INFO,
                    "Successfully uploaded all device metrics to Amazon Sidewalk Metrics Service."
                )
            }

            else -> {
                logger.log(
                    com.amazon.sidewalk.SidewalkLogLevel.ERROR,
                    "Failed to upload ${errors.size} out of $metricsCount expected metrics to Amazon Sidewalk Metrics Service."
                )
                throw MetricsUploadError(errors.size, metricsCount, errors)
            }
        }
    }

    suspend fun writeUploadRequest() {
        // The request carries a single zero byte as payload, under this command class and
        // transaction id.
        val cmdCls = OpcodeEleven.INSTANCE.opcode
        val xid = 12
        val payload = byteArrayOf(0)
        val encoded = aslCodec.encode(
            true,
            null,
            OperationZero,
            cmdCls,
            xid,
            payload
        )

        // The source uses the APOSTROPHE delimiter, the same key readMetricsCount uses for its
        // lookup. A non-hex character in txId makes toInt throw before anything is sent.
        val source = SourceAddress(Delimiters.APOSTROPHE)
        // The transmit id is a hex string; convert it to raw bytes
        val destination = DstMulticast(rawBeacon.txId.chunked(2)
            .map { it.uppercase(Locale.ROOT).toInt(16).toByte() }
            .toByteArray())
        // The beacon's mode decides which security level encodeSecurely applies with the master
        // key.
        val level = if (rawBeacon.isFrameIndicatorZero) {
            LevelZero.INSTANCE
        } else {
            LevelOne.INSTANCE
        }

        val flexMessage = flexCodec.encodeSecurely(
            source, destination, level, masterKey, encoded, endpointId
        )

        // The secured message is split by the chunker; 1024 is the message id the BLE manager
        // records, so a link lost within a second after this write reads as ErrorCodeWithValue327.
        bleConnector.bleManager.writeChunks(
            amaCodec, flexMessage, 1024
        )
    }

    suspend fun readMetricsCount(): Int {
        val dst = Delimiters.APOSTROPHE
        val cmdCls = OpcodeEleven.INSTANCE
        // The count is looked up with findShiftedEmitter, while payloads use findEmitter. If the entry is
        // not an Emitter, the lookup fails with NoSuchElementException.
        val lookupResult = collector.lut.findShiftedEmitter(dst)

        val event = lookupResult as? Emitter ?: throw NoSuchElementException(
            "No data found with dst=${dst.joinToString("", transform = HexByteFormatter)}, cmdCls=${cmdCls.opcode}"
        )

        // The emitter waits for up to the scan timeout, and the cast fails if it yields something
        // other than an Int.
        return event.emit(BleConstants.SCAN_TIMEOUT_MS) as Int
    }

    suspend fun readMetricsPayload(timeoutMillis: Long): ByteArray {
        val dst = Delimiters.DOUBLE_QUOTE
        val lookupResult = collector.lut.findEmitter(dst)

        val event = lookupResult as? Emitter ?: throw NoSuchElementException(
            "No data found with dst=${dst.joinToString("", transform = HexByteFormatter)}"
        )

        // Each record is awaited for up to timeoutMillis. uploadMetrics ignores the returned bytes
        // and counts only success or failure.
        return event.emit(timeoutMillis) as ByteArray
    }
}
