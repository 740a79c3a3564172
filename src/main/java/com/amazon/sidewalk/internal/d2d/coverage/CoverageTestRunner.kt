/*
 * Runs a coverage test on a Bluetooth-connected endpoint. Each command is packed into a payload,
 * wrapped by aslCodec and secured by flexCodec with masterKey, addressed to the device id from
 * authMaterialsSyncer, and written through bleConnector. Replies arrive through messageCollector's
 * lookup table. There, command id 0 gives the config acknowledgement, 1 the stop reply and 2 the
 * report, each as an Emitter awaited with a timeout. The config is sent and acknowledged first, a
 * report is then forwarded to the event producer, and stopTest ends the run by cancelling the job
 * that awaitStop holds suspended.
 */
package com.amazon.sidewalk.internal.d2d.coverage

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.OperationOne
import app.codec.OperationZero
import app.error.DeviceStatusError
import app.error.DeviceUnsupported
import app.error.TestInProgress
import app.solnenex.DstMulticast
import app.solnenex.FlexCodec
import app.solnenex.LevelZero
import app.solnenex.SourceAddress
import app.frame.BitWriter
import app.frame.PayloadBuffer
import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.norveto.SidewalkAuthRepository
import app.norveto.SidewalkIdKey
import app.util.BleConstants
import app.util.CellSignalReader
import app.util.LocationReader
import app.util.HexByteFormatter
import app.util.fetchAuthToken
import beacon.scan.BeaconAdvertisement
import ble.protocol.Emitter
import ble.protocol.FlowSource
import ble.protocol.LutDispatcher
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.coverage.SidewalkCoverageTestEvent
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.RequestUtils
import com.amazon.sidewalk.internal.api.ResponseParser
import com.amazon.sidewalk.internal.api.coverage.CoverageResultObj
import com.amazon.sidewalk.internal.api.coverage.CoverageSessionObj
import diplomat.dsl.Delimiters
import diplomat.dsl.OpcodeTwo
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.Locale

internal class CoverageTestRunner(
    private val context: Context,
    private val endpointId: String,
    private val deviceName: String,
    private val authMaterialsSyncer: SidewalkAuthRepository,
    private val authProvider: SidewalkAuthProvider,
    private val haloService: HaloDatapublishApi,
    private val rawBeacon: BeaconAdvertisement,
    private val bleConnector: SidewalkBleConnector,
    private val masterKey: ByteArray,
    private val flexCodec: FlexCodec,
    private val aslCodec: AslCodec,
    private val amaCodec: Chunker,
    private val messageCollector: LutDispatcher,
    private val locationProvider: LocationReader,
    private val cellularSignalStrengthProvider: CellSignalReader,
    private val logger: AndroidSidewalkLogger,
) {
    /**
     * Chooses the 3-bit value startTest writes: 1 when true, 0 otherwise.
     */
    private var running = false
    /**
     * Assigned by awaitStop and cancelled by stopTest; while null, the safe call in stopTest
     * does nothing.
     */
    private var job: Job? = null

    /**
     * Resolved again on every command rather than cached. The result is hex text, two characters
     * per byte, which the dstId conversions below rely on.
     */
    suspend fun getTxId() =
        authMaterialsSyncer.resolveCurrentTxId(SidewalkIdKey(endpointId))

    /**
     * Runs one test: TestStart, then the config (the duration as its period, the ping interval,
     * and the progress flag as its 3-bit field) must be acknowledged. The device's ping and pong
     * events become test events for the duration, then CollectingReport and the report follow.
     * The run lasts until stopTest ends it, which also ends a test still collecting.
     */
    fun run(config: CoverageTestConfig): Flow<SidewalkCoverageTestEvent> = channelFlow {
        send(SidewalkCoverageTestEvent.TestStart(config.testDuration))
        val collectionStartTimeSeconds = (System.currentTimeMillis() / 1000L).toInt()
        val sessionId = fetchSessionId(config.testDuration, config.pingInterval, config.shouldReceivePingPongProgress)
        val events = messageCollector.lut.findCommandEmitter(3, Delimiters.APOSTROPHE) as FlowSource
        val processor = CoverageProcessor(
            context, haloService, authProvider, logger, bleConnector, sessionId, this,
            locationProvider, cellularSignalStrengthProvider, TxIdProvider(this@CoverageTestRunner)
        )
        val test = launch {
            TimedCollectLambda(config.testDuration, events.observeUpdates().map { it as CoverageRecord }, processor)(this)
            send(SidewalkCoverageTestEvent.CollectingReport)
            uploadReport(sessionId, this@channelFlow)
        }
        awaitStop(sessionId, collectionStartTimeSeconds, this)
        test.cancel()
    }

    private suspend fun startTest() {
        val buffer = PayloadBuffer()
        val bitWriter = BitWriter(buffer)
        // Five zero bits followed by a 3-bit field, eight bits in all.
        bitWriter.writeBits(0, 5)
        if (running) {
            bitWriter.writeBits(1, 3)
        } else {
            bitWriter.writeBits(0, 3)
        }

        // Pushes the pending bits into buffer before buffer.data is read by the encoder.
        bitWriter.flush()

        val messageIdentifier = 2
        // All commands here use message id 2; the transaction id tells them apart: config 0, this
        // frame 1, reset 2.
        val transactionIdentifier = 1
        val encoded =
            aslCodec.encode(true, null, OperationOne, messageIdentifier, transactionIdentifier, buffer.data)

        val h = SourceAddress(Delimiters.APOSTROPHE)
        val txId = getTxId()
        // For example, "0a1B" chunks to "0a" and "1B", which become bytes 10 and 27. "FF" becomes
        // -1 because toByte wraps values above 127, and a non-hex character throws
        // NumberFormatException.
        val dstId = txId.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
        val secured = flexCodec.encodeSecurely(h, DstMulticast(dstId), LevelZero.INSTANCE, masterKey, encoded, endpointId)

        bleConnector.bleManager.writeChunks(
            amaCodec,
            secured,
            Int.MIN_VALUE,
        )
    }

    private suspend fun awaitCommandResult() {
        val dst = Delimiters.APOSTROPHE
        val cmdId = 0
        // Looks up the reply for command id 0. A missing entry or a non-Emitter both throw, with
        // the destination in hex in the message.
        val emitter = messageCollector.lut.findCommandEmitter(cmdId, dst) as? Emitter
            ?: throw NoSuchElementException(
                "No data found with dst=${
                    dst.joinToString("", transform = HexByteFormatter)
                }, cmdCls=${OpcodeTwo.INSTANCE.opcode}, cmdId=${cmdId}"
            )
        // The reply must be an Int, or the cast throws. 0x00 returns normally, 0x06 and 0x21 map
        // to their named errors, and any other code is wrapped with its value, so callers only
        // proceed on success.
        when (val result = emitter.emit(BleConstants.SCAN_TIMEOUT_MS) as Int) {
            0x00 -> return
            0x06 -> throw DeviceUnsupported
            0x21 -> throw TestInProgress
            else -> throw DeviceStatusError(result)
        }
    }

    private suspend fun sendConfig(
        period: Int,
        packetInterval: Int,
        metric: Boolean,
        testFlow: Boolean,
    ) {
        // Coverage test configuration, packed as bit fields
        val buffer = PayloadBuffer()
        val bitWriter = BitWriter(buffer)

        // The fields total 32 bits: 4 zero bits, 4 bits holding 14, a zero bit, the 3-bit metric
        // flag, 2 bits holding 1, a one bit, the testFlow bit, 2 bits holding 1 and 14 bits of
        // period. Period therefore has room for 0 to 16383.
        bitWriter.writeBits(0, 4)
        bitWriter.writeBits(14, 4)
        bitWriter.writeBit(0)

        if (metric) {
            bitWriter.writeBits(1, 3)
        } else {
            bitWriter.writeBits(0, 3)
        }

        bitWriter.writeBits(1, 2)
        bitWriter.writeBit(1)
        if (testFlow) {
            bitWriter.writeBit(1)
        } else {
            bitWriter.writeBit(0)
        }
        bitWriter.writeBits(1, 2)
        bitWriter.writeBits(period, 14)

        // packetInterval and the trailing fixed byte follow the 32 bits, so the payload is seven
        // bytes when writeShort writes two.
        bitWriter.writeShort(packetInterval)

        bitWriter.writeByte(40)
        bitWriter.flush()

        val messageIdentifier = 2
        val transactionIdentifier = 0
        val encoded = aslCodec.encode(true, null, OperationOne, messageIdentifier, transactionIdentifier, buffer.data)

        val h = SourceAddress(Delimiters.APOSTROPHE)
        val txId = getTxId()
        val dstId = txId.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
        val secured = flexCodec.encodeSecurely(h, DstMulticast(dstId), LevelZero.INSTANCE, masterKey, encoded, endpointId)

        bleConnector.bleManager.writeChunks(
            amaCodec,
            secured,
            Int.MIN_VALUE,
        )
    }

    private suspend fun resetState() {
        // Carries no payload; only the operation and transaction id 2 distinguish it from the
        // other frames, which share the same addressing path.
        val encoded = aslCodec.encode(true, null, OperationZero, 2, 2, byteArrayOf())

        val h = SourceAddress(Delimiters.APOSTROPHE)
        val txId = getTxId()
        val dstId = txId.chunked(2).map { it.uppercase(Locale.ROOT).toInt(16).toByte() }.toByteArray()
        val secured = flexCodec.encodeSecurely(h, DstMulticast(dstId), LevelZero.INSTANCE, masterKey, encoded, endpointId)

        bleConnector.bleManager.writeChunks(
            amaCodec,
            secured,
            Int.MIN_VALUE,
        )
    }

    suspend fun stopTest() {
        try {
            // Sends the same one-byte frame as a start, with its value taken from running, then
            // waits on command id 1. The reply is cast to Int, but its value is not checked.
            startTest()
            val dst = Delimiters.APOSTROPHE
            val cmdId = 1
            val emitter = messageCollector.lut.findCommandEmitter(cmdId, dst) as? Emitter
                ?: throw NoSuchElementException(
                    "No data found with dst=${
                        dst.joinToString("", transform = HexByteFormatter)
                    }, cmdCls=${OpcodeTwo.INSTANCE.opcode}, cmdId=${cmdId}"
                )
            emitter.emit(BleConstants.SCAN_TIMEOUT_MS) as Int
        } catch (e: Throwable) {
            logger.log(SidewalkLogLevel.INFO, "Coverage Test: stop command error: $e")
        } finally {
            // Runs whether or not the device answered, which is what lets awaitStop return.
            job?.cancel()
        }
    }

    private suspend fun uploadReport(
        reportLabel: String,
        scope: ProducerScope<SidewalkCoverageTestEvent>
    ) {
        val dst = Delimiters.APOSTROPHE
        val cmdId = 2
        val emitter = messageCollector.lut.findCommandEmitter(cmdId, dst) as? Emitter
            ?: throw NoSuchElementException(
                "No data found with dst=${
                    dst.joinToString("", transform = HexByteFormatter)
                }, cmdCls=${OpcodeTwo.INSTANCE.opcode}, cmdId=${cmdId}"
            )
        // Waits up to 6000 ms for command id 2 and casts the result to CoverageTestResult; a
        // different type throws here before anything is sent.
        val coverageTestReport = emitter.emit(6000L) as CoverageTestResult

        val logUploadAllowed = false
        val authToken = fetchAuthToken(authProvider)

        val headers = RequestUtils.buildDefaultHeaders(HaloApiClient, authToken, context)

        val txId = getTxId()
        if (logUploadAllowed) {
            // When logUploadAllowed is true, uploads the results. stopPktLogs runs only if
            // uploadResults did not throw, and any failure is logged so the report event below is
            // still sent.
            try {
                haloService.uploadResults(
                    headers,
                    txId,
                    CoverageResultObj.from(
                        context,
                        deviceName,
                        coverageTestReport,
                        reportLabel,
                        endpointId,
                        null
                    )
                )

                haloService.stopPktLogs(
                    headers,
                    txId,
                    CoverageSessionObj(reportLabel)
                )
            } catch (e: Throwable) {
                logger.log(SidewalkLogLevel.INFO, "Upload result api failed")
            }
        }
        // May suspend until the channel has room for the report.
        scope.send(SidewalkCoverageTestEvent.TestReportEvent(coverageTestReport.toReport()))
    }

    /**
     * When testFlow is set, a session is created first and its id is taken from the parsed
     * response. The same flag goes into the config bit.
     */
    private suspend fun fetchSessionId(
        period: Int,
        packetInterval: Int,
        metric: Boolean,
    ): String {
        val testFlow = false
        var sessionId = ""
        if (testFlow) {
            val authToken = fetchAuthToken(authProvider)
            val headers = HaloApiClient.buildHeaders(authToken, context, null)
            val response = haloService.startPktLogs(headers, getTxId())
            val (_, session) = ResponseParser.run { response.parseResponse() }
            sessionId = session.sessionId
        }
        sendConfig(period, packetInterval, metric, testFlow)
        // Errors from the acknowledgement propagate, so a session id is returned only after the
        // device accepted the config.
        awaitCommandResult()
        return sessionId
    }

    private suspend fun awaitStop(
        reportLabel: String,
        collectionStartTimeSeconds: Int,
        scope: ProducerScope<SidewalkCoverageTestEvent>,
    ) {
        // coroutineScope waits for its child, and the child only ends when cancelled. A child
        // cancelled by job.cancel() does not fail the scope, so this returns normally after
        // stopTest. If the caller is cancelled, the CancellationException propagates instead.
        coroutineScope {
            // Keeps the scope open until stopTest cancels the job
            job = launch { awaitCancellation() }
        }
    }
}
