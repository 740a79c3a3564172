/*
 * Aligns a BLE end node's clock with cloud time through two cloud exchanges and one BLE send, run
 * in a fixed order. syncTime first gets GPS seconds from the gateway time API. That request goes
 * out through syncGatewayTime, buildFlexMessage and buildAslMessage, and readGatewayTime checks
 * that the reply echoes the nonce. The result becomes a delta from the local clock. Next it asks
 * the cloud for an end-node command and reads session key material from it in
 * readSessionKeys. buildFlexRequest turns those keys into the frame sent over BLE. The only
 * state shared across calls is the sequence counter and the stored gateway id.
 */
package app.timesync

import android.content.Context
import app.codec.AslCodec
import app.codec.Operation
import app.codec.OperationThree
import app.codec.OperationZero
import app.state.SidewalkBleConnector
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.halo.Diplomat
import com.amazon.sidewalk.internal.api.timesync.EndNodeTimeSyncRequest
import com.amazon.sidewalk.internal.api.timesync.GatewayTimeSyncRequest
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import diplomat.dsl.Delimiters
import diplomat.dsl.OpcodeZero
import diplomat.dsl.applyData
import diplomat.dsl.buildDiplomat
import app.error.MessageDecodeError as AslDecodeError
import app.error.NotifyProxyRespTimeDecodeError
import app.error.RespTimeDecodeError
import app.error.GatewayGetTimeError
import app.error.InvalidServerResponseError
import app.error.EndNodeGetTimeError
import app.error.LinkDecodeError as FlexDecodeError
import app.error.InvalidRespTimePayloadError
import app.error.InvalidNotifyProxyRespTimePayloadError
import app.error.ProtocolError204
import app.error.InvalidNotifyProxyRespTimeAddressError as UnexpectedEndNodeResponseError
import app.error.InvalidRespTimeAddressError as UnexpectedGatewayResponseError
import app.solnenex.decodeBlocking
import app.solnenex.DstMulticast
import app.solnenex.DstUnicast
import app.solnenex.FlexCodec
import app.solnenex.SolneNexElement
import app.solnenex.SolneNexFactory
import app.solnenex.Packet
import app.solnenex.SourceAddress
import app.frame.BitReader
import app.frame.BitWriter
import app.frame.ByteArraySource
import app.frame.PayloadBuffer
import app.gps.GpsTime
import app.gps.TimeDeltaUtils
import app.bridge.AndroidSidewalkLogger
import beacon.scan.ScannedDevice
import app.stream.Chunker
import app.util.CryptoHelper
import app.util.HexByteFormatter
import app.util.RangeCounter
import app.util.fetchAuthToken
import app.util.toRequestError
import java.util.UUID

class TimeSyncManager internal constructor(
    private val context: Context,
    private val haloService: HaloDatapublishApi,
    private val authProvider: SidewalkAuthProvider,
    private val bleConnector: SidewalkBleConnector,
    private val logger: AndroidSidewalkLogger,
    private val flexCodec: FlexCodec,
    private val aslCodec: AslCodec,
) {
    /**
     * Counter over RangeCounter.BYTE_RANGE, starting at the range's first value; each end-node
     * request takes the next value as its Diplomat sequence number.
     */
    private val sequenceNumber: RangeCounter =
        run { val r = RangeCounter.BYTE_RANGE; RangeCounter(r, r.first) }

    /**
     * Returns cloud minus local GPS seconds: a local value of 1,300,000,000 and a cloud value of
     * 1,300,000,004 give 4. Nothing is sent to the end node until the gateway nonce check passes.
     */
    internal suspend fun syncTime(
        peripheral: ScannedDevice,
        chunker: Chunker,
        registrar: EdgeDeviceRegistrar,
        reason: DeregisterStrategy,
    ): Long {
        // Before making a request, get the cloud time and calculate the difference with current time.
        // 315964782 is the offset in seconds between the Unix and the GPS epoch, leap seconds included.
        val t1 = System.currentTimeMillis() / 1000 - TimeDeltaUtils.GPS_EPOCH_OFFSET
        // A cloud time behind t1 is only logged, so timeDelta can be negative.
        val t2 = fetchCloudTime(t1).seconds
        val timeDelta = t2 - t1

        // Sync the time with the end node
        val endNodeCommand =
            syncEndNodeTime(peripheral, chunker,
                (System.currentTimeMillis() / 1000 + timeDelta) * 1000,
                registrar, reason)

        // Key material must be read from the end-node packet before the outgoing frame can be
        // built.
        val sessionKeys = readSessionKeys(endNodeCommand)

        // The hex id is read two characters per byte, so "0A1B" becomes 0x0A, 0x1B. A non-hex pair
        // throws NumberFormatException. These bytes become the multicast destination.
        val endNode =
            peripheral.rawBeacon.txId
                .chunked(2)
                .map { it.uppercase().toInt(16).toByte() }
                .toByteArray()

        // The clock is read again rather than reusing t1, so time spent on the network calls is
        // counted.
        val timeSyncRequest =
            buildFlexRequest(
                endNode, sessionKeys.authKey, sessionKeys.randomKey,
                sessionKeys.keyIndex, sessionKeys.keyVersion,
                (System.currentTimeMillis() / 1000 - TimeDeltaUtils.GPS_EPOCH_OFFSET) + timeDelta)

        // syncTime catches nothing thrown by this send.
        bleConnector.bleManager.writeChunks(chunker, timeSyncRequest, Int.MIN_VALUE)

        return timeDelta
    }

    /**
     * timestamp is Unix-epoch milliseconds shifted by the delta: 1,700,000,000 s with a delta of 4
     * gives 1,700,000,004,000. It fills all three time fields of the Diplomat context.
     */
    private suspend fun syncEndNodeTime(
        peripheral: ScannedDevice,
        chunker: Chunker,
        timestamp: Long,
        registrar: EdgeDeviceRegistrar,
        reason: DeregisterStrategy
    ): Packet {
        // A SidewalkError is wrapped as it is. Any other throwable passes through toRequestError,
        // and that includes the InvalidServerResponseError raised for a device-id mismatch.
        val ringnetCommand = try {
            val authToken = fetchAuthToken(authProvider)
            val sharedPreferences = context.getSharedPreferences("uuid_pref", Context.MODE_PRIVATE)
            // When nothing is stored, getString yields "", and a new 32-character UUID without
            // hyphens is saved. Later calls, including those from syncGatewayTime, reuse it.
            // Because apply() writes asynchronously, the new value is returned directly.
            val gatewayId = sharedPreferences.getString("uuid_trimmed", "") ?: ""
            val gatewayIdTrimmed = gatewayId.ifEmpty {
                val newUUID = UUID.randomUUID().toString().replace("-", "")
                sharedPreferences.edit().putString("uuid_trimmed", newUUID).apply()
                newUUID
            }

            val diplomat =
                buildDiplomat(
                    sequenceNumber.next(),
                    gatewayIdTrimmed,
                    Diplomat.Context(
                        UUID.randomUUID().toString(),
                        timestamp,
                        timestamp,
                        timestamp,
                        gatewayIdTrimmed),
                ) {
                    message = "Passthru"
                    datatype = "PassthruType"
                    addBody({
                        configureData {
                            addGatewayInfo({
                                configureGeneral(gatewayIdTrimmed) {
                                    type = "halo_gateway_mobile_app"
                                }
                            })
                            buildDeviceInfos({
                                configureGeneral(peripheral.rawBeacon.txId) {
                                    version = "1.0"
                                    eventType = "Sidewalk.reportBeaconEvent"
                                    instance = "discovered"
                                    protocol = "BLE"
                                }
                                applyData(
                                    peripheral.rawBeacon.payloadType,
                                    peripheral.rssi,
                                    peripheral.rawBeacon.specificPayload.joinToString(
                                        "", transform = HexByteFormatter)
                                ) {
                                    version = "3.1"
                                    partnerId = 0
                                }
                            })
                        }
                    })
                }

            val request =
                EndNodeTimeSyncRequest(
                    HaloApiClient.buildHeaders(authToken, context, null),
                    diplomat,
                )
            val (headers, body) = request

            // A factory reset the cloud asks for goes to the registrar with the first id it names.
            val (_, responseBody) = with(HaloApiClient) {
                haloService.getEndNodeTime(headers, body).extractBody { ids ->
                    registrar.factoryResetDevice(
                        ids.first(), reason.resetTimeoutMillis(), bleConnector, chunker,
                        peripheral.endpointId, peripheral.smsn,
                    )
                }
            }
            // The cloud must answer for the same end node that was asked about
            if (responseBody.deviceId != peripheral.rawBeacon.txId) {
                throw InvalidServerResponseError { ProtocolError204.INSTANCE }
            }
            responseBody.ringnetCommand
        } catch (e: SidewalkError) {
            throw EndNodeGetTimeError { e }
        } catch (t: Throwable) {
            throw EndNodeGetTimeError { t.toRequestError() }
        }

        return try {
            // The hex command is turned into bytes two characters at a time and then into a
            // Packet. Any failure becomes a NotifyProxyRespTimeDecodeError around
            // FlexDecodeError.
            flexCodec.decode(
                ByteArraySource(ringnetCommand
                    .chunked(2)
                    .map { it.uppercase().toInt(16).toByte() }
                    .toByteArray()),
                null,
            )
        } catch (t: Throwable) {
            throw NotifyProxyRespTimeDecodeError { FlexDecodeError { t } }
        }
    }

    /**
     * The random 4-byte nonce must come back byte for byte, compared by content. A mismatch
     * becomes a GatewayGetTimeError wrapping ProtocolError204.
     */
    private suspend fun fetchCloudTime(t1: Long): GpsTime {
        val outgoing = CryptoHelper.randomBytes(4)
        val response = syncGatewayTime(t1, outgoing)
        val (time, incoming) = readGatewayTime(response)
        // The gateway response has to echo the random nonce that was sent
        return if (incoming.contentEquals(outgoing)) {
            val t2 = time.seconds
            if (t1 > t2) {
                logger.log(SidewalkLogLevel.INFO, "RESP_TIME: ${GpsTime.format(t2)} < GET_TIME: $t1")
            }
            time
        } else {
            throw GatewayGetTimeError { InvalidServerResponseError { ProtocolError204.INSTANCE } }
        }
    }

    /**
     * t1 and the nonce go out as a hex string of an ASL-in-flex frame, together with the shared
     * gateway id. Request failures become GatewayGetTimeError, and failures decoding the reply
     * become RespTimeDecodeError.
     */
    private suspend fun syncGatewayTime(t1: Long, outgoing: ByteArray): Packet {
        val ringnetCommand = try {
            val authToken = fetchAuthToken(authProvider)
            val sharedPreferences = context.getSharedPreferences("uuid_pref", Context.MODE_PRIVATE)
            val gatewayId = sharedPreferences.getString("uuid_trimmed", "") ?: ""
            val gatewayIdTrimmed = gatewayId.ifEmpty {
                val newUUID = UUID.randomUUID().toString().replace("-", "")
                sharedPreferences.edit().putString("uuid_trimmed", newUUID).apply()
                newUUID
            }

            val withASLHeader = buildFlexMessage(OperationZero, t1, outgoing)
            val withASLHeaderString =
                withASLHeader.joinToString("", transform = HexByteFormatter)

            val request =
                GatewayTimeSyncRequest(
                    HaloApiClient.buildHeaders(authToken, context, null),
                    gatewayIdTrimmed,
                    withASLHeaderString,
                )
            val (headers, payload) = request

            val (_, responseBody) = with(HaloApiClient) { haloService.getGatewayTime(headers, payload).extractBody {} }
            responseBody.ringnetCommand
        } catch (t: Throwable) {
            throw GatewayGetTimeError { t.toRequestError() }
        }

        return try {
            flexCodec.decode(
                ByteArraySource(ringnetCommand
                        .chunked(2)
                        .map { word -> word.uppercase().toInt(16).toByte() }
                        .toByteArray()),
                null,
            )
        } catch (e: Throwable) {
            throw RespTimeDecodeError { FlexDecodeError { e } }
        }
    }

    /**
     * Only OpcodeZero's opcode with code 0x108 is accepted, the same pair buildAslMessage writes.
     * The payload reads as a 4-byte seconds value, 2 skipped bytes, 8+2+6 skipped bits and then
     * the 4-byte nonce, 12 bytes in all, so shorter payloads are rejected.
     */
    private suspend fun readGatewayTime(response: Packet): Pair<GpsTime, ByteArray> {
        try {
            // Decode failures here become RespTimeDecodeError. Errors from the checks
            // below, such as InvalidRespTimePayloadError, go through toTimeSyncError instead.
            aslCodec.decode(ByteArraySource(response.payload), response.sourceId)
        } catch (e: Throwable) {
            throw RespTimeDecodeError { AslDecodeError { e } }
        }.run {
            try {
                return if (header.address.value == OpcodeZero.INSTANCE.opcode && header.address.extra == 0x108) {
                    if (payload.size < 12) throw InvalidRespTimePayloadError(payload)
                    BitReader(ByteArraySource(payload)).run {
                        val seconds = readInt()
                        logger.log(SidewalkLogLevel.DEBUG, "Received RESP_TIME from GatewayGetTime API is $seconds")
                        readBytes(2)
                        readBits(0x8)
                        readBits(0x2)
                        readBits(0x6)
                        val nonce = readBytes(4)
                        GpsTime(seconds.toLong()) to nonce
                    }
                } else {
                    throw UnexpectedGatewayResponseError(header.address.value, header.address.extra)
                }
            } catch (t: Throwable) {
                throw t.toTimeSyncError()
            }
        }
    }

    /**
     * Requires opcode 0x00 with code 0x226 and a payload of at least 25 bytes. The payload is read
     * in order as a 5-byte auth key, a 16-byte random key and a 4-byte nonce. Key index and key
     * version come from header elements, not the payload.
     */
    private suspend fun readSessionKeys(request: Packet): SessionKeys {
        try {
            aslCodec.decode(ByteArraySource(request.payload), request.sourceId)
        } catch (e: Throwable) {
            throw NotifyProxyRespTimeDecodeError { AslDecodeError { e } }
        }.run {
            try {
                if (header.address.value == 0x00 && header.address.extra == 0x226) {
                    if (payload.size < 25) throw InvalidNotifyProxyRespTimePayloadError(payload)
                    BitReader(ByteArraySource(payload)).run {
                        val nodeAuthKey = readBytes(5)
                        val nodeRandomKey = readBytes(16)
                        val nodeProvidedNonce = readBytes(4)
                        // Elements 33 and 28 are the same keys buildFlexRequest writes back to the
                        // end node.
                        val keyIndex = request.header[33].data.decodeBlocking()
                        val keyVersion = request.header[28].data.decodeBlocking()
                        return SessionKeys(nodeAuthKey, nodeRandomKey, nodeProvidedNonce, keyIndex, keyVersion)
                    }
                } else {
                    throw UnexpectedEndNodeResponseError(header.address.value, header.address.extra)
                }
            } catch (t: Throwable) {
                throw t.toTimeSyncError()
            }
        }
    }

    /**
     * An ASL message with OperationThree carries the timestamp and the node's random key. It is
     * wrapped in a multicast flex frame addressed to groupId with authKey, and keys 33 and 28 echo
     * keyIndex and keyVersion.
     */
    private suspend fun buildFlexRequest(
        groupId: ByteArray,
        authKey: ByteArray,
        randomKey: ByteArray,
        keyIndex: Int,
        keyVersion: Int,
        timeStamp: Long,
    ): ByteArray {
        val withASLHeader = buildAslMessage(OperationThree, timeStamp, randomKey)
        // keyVersion is written as a full int into its own buffer, and those bytes become key 28.
        val keyVersionBytes = PayloadBuffer().apply {
            BitWriter(this).apply {
                writeInt(keyVersion)
                flush()
            }
        }.data

        return flexCodec.encodeFlex(
            SourceAddress(Delimiters.HASH),
            DstMulticast(groupId),
            authKey,
            withASLHeader,
            *arrayOf(
                SolneNexFactory.ofVarLength(33, keyIndex),
                SolneNexFactory.ofByte(0x4, 0x0),
                SolneNexFactory.ofByte(18, 0x1),
                SolneNexFactory.ofByte(0x1e, 0x1),
                SolneNexFactory.ofByte(27, 0x1),
                SolneNexElement(28, keyVersionBytes),
                SolneNexFactory.ofByte(43, 0x1),
            )
        )
    }

    /**
     * The payload is the timestamp cut to its low 32 bits by toInt(), then two zero shorts, then
     * payloadBytes. A 4-byte nonce gives 12 bytes and a 16-byte key gives 24. It is always
     * ASL-encoded with OpcodeZero's opcode and code 0x108, whatever operation is passed.
     */
    private suspend fun buildAslMessage(operation: Operation, timeStamp: Long, payloadBytes: ByteArray): ByteArray {
        return PayloadBuffer().apply {
            BitWriter(this@apply).apply {
                writeInt(timeStamp.toInt())
                writeShort(0)
                writeShort(0)
                emitBuffer(payloadBytes)
                flush()
            }
        }.data.let { payload ->
            aslCodec.encode(
                true,
                null,
                operation,
                OpcodeZero.INSTANCE.opcode,
                0x108,
                payload,
            )
        }.also {
            logger.log(SidewalkLogLevel.DEBUG, "asl: ${it.joinToString("", transform = HexByteFormatter)}")
        }
    }

    /**
     * Used only for the gateway request: the ASL bytes are wrapped in a unicast flex frame and
     * logged in hex.
     */
    private suspend fun buildFlexMessage(operation: OperationZero, timeStamp: Long, payloadBytes: ByteArray): ByteArray =
        buildAslMessage(operation, timeStamp, payloadBytes).let {
            flexCodec.encode(
                SourceAddress(Delimiters.APOSTROPHE),
                DstUnicast(Delimiters.HASH),
                it,
            )
        }.also {
            logger.log(SidewalkLogLevel.DEBUG, "flex: ${it.joinToString("", transform = HexByteFormatter)}")
        }
}
