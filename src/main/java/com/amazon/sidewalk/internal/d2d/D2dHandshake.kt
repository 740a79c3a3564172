/*
 * Runs a device-to-device secure connect over BLE: D2dHandshake registers an end node with the
 * registration service, derives a session key, then proves that key by sending a random value to
 * the node and checking that it is echoed back. registerDevice drives the flow: the registrar
 * supplies the node's nonce and X25519 public key, which performHandshake decodes; local keys go
 * to the cloud; and the key comes from the X25519 shared secret. exchangeChallenge and
 * verifyRandomA must run in that order on the same connection. Outgoing frames go through
 * writeBytes, which can schedule a delayed disconnect on one dispatcher thread shared by every
 * instance; reading the awaited reply cancels it, so the link stays up for the session.
 */
package com.amazon.sidewalk.internal.d2d

import android.content.Context
import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.OperationOne as WriteOperation
import app.codec.OperationZero as ReadOperation
import app.error.SecureConnectStepError8 as ChallengeRequestError
import app.error.SecureConnectStepError11 as ChallengeResponseError
import app.error.ProtocolError204 as EmptyHaloCommands
import app.error.InvalidServerResponseError as InvalidResponseError
import app.error.SecureConnectStepError15 as RandomAMismatchError
import app.error.SecureConnectStepError10 as ReadChallengeResponseError
import app.error.SecureConnectStepError14 as ReadCommandError
import app.error.SecureConnectStepError17 as ReadError
import app.error.SecureConnectStepError12
import app.error.SecureConnectStepError9 as WriteChallengeRequestError
import app.error.SecureConnectStepError13 as WriteCommandError
import app.error.SecureConnectStepError16 as WriteError
import app.solnenex.DstMulticast as FlexAddress
import app.solnenex.FlexCodec
import app.solnenex.SourceAddress
import app.solnenex.LevelOne
import app.solnenex.LevelZero
import app.frame.BitReader
import app.frame.ByteArraySource
import app.keys.SidewalkAccountManager
import app.state.SidewalkBleConnector
import app.stream.Chunker
import app.util.CryptoHelper
import auth.handshake.LengthDecoder
import app.util.fetchAuthToken
import app.util.toAccessoryError
import app.util.toSidewalkError
import beacon.scan.BeaconAdvertisement
import com.amazon.sidewalk.DeregisterStrategy
import com.amazon.sidewalk.SidewalkLogLevel
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.HaloDatapublishApi
import com.amazon.sidewalk.internal.api.RegistrationService
import com.amazon.sidewalk.internal.api.ResponseParser
import com.amazon.sidewalk.internal.api.SidewalkApiClient
import com.amazon.sidewalk.internal.api.register.DataFormat
import com.amazon.sidewalk.internal.api.register.DeviceOperation
import com.amazon.sidewalk.internal.api.register.MobileData
import com.amazon.sidewalk.internal.api.register.RegisterRequest
import com.amazon.sidewalk.internal.register.EdgeDeviceRegistrar
import com.amazon.sidewalk.internal.register.SidewalkRegistrar
import crypto.KeyDerivation
import crypto.util.X25519Utils
import diplomat.dsl.Delimiters
import diplomat.dsl.OpcodeZero
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.Executors

internal class D2dHandshake(
    private val context: Context,
    private val authProvider: SidewalkAuthProvider,
    private val ringFFSProxyService: RegistrationService,
    internal val bleConnector: SidewalkBleConnector,
    internal val amaCodec: Chunker,
    internal val keyManager: SidewalkAccountManager,
    private val logger: AndroidSidewalkLogger,
    private val flexCodec: FlexCodec,
    private val aslCodec: AslCodec,
    internal val deregistrar: EdgeDeviceRegistrar,
    internal val deregisterStrategy: DeregisterStrategy,
    private val haloService: HaloDatapublishApi
) {

    companion object {
        /**
         * Sits in the companion object, so every D2dHandshake shares this single thread, and all
         * delayed disconnects from writeBytes run one after another on it.
         */
        private val singleThreadDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    }

    /** The disconnect the last acknowledged write scheduled, until its reply is read. */
    private var pendingDisconnect: Job? = null

    /**
     * Returns the derived session key only after the node has echoed RandomA. Each stage wraps its
     * own failures: setup as SecureConnectionError, the write as WriteCommandError and the echo
     * check as ReadCommandError.
     */
    suspend fun registerDevice(
        deviceId: String,
        applicationId: String,
        dataFormat: DataFormat,
        advertisement: BeaconAdvertisement
    ): ByteArray {
        val secureConnectionDeviceOperation = DeviceOperation.SecureConnect

        val (endpointId, sessionKey) = try {
            val sidewalkRegistrar = SidewalkRegistrar(context, bleConnector, amaCodec, ringFFSProxyService, authProvider, dataFormat, logger, haloService)
            val keysToEn = sidewalkRegistrar.getBleCapability(deviceId, secureConnectionDeviceOperation)
            // Only the first element is decoded here, while the whole keysToEn list goes back to
            // the registrar below.
            val (enNonce, enPublicKey) = performHandshake(keysToEn[0])

            // Local nonce and key pair sent to the cloud as mobile data
            val nonce = CryptoHelper.randomNonce()
            val (privateKey, publicKey) = CryptoHelper.generateKeyPair()
            // Both values are hex-encoded with "%02x", so a byte of -1 becomes "ff" and a 12-byte
            // nonce becomes 24 characters.
            val mobileData = MobileData(
                nonce.joinToString("") { "%02x".format(it) },
                publicKey.joinToString("") { "%02x".format(it) }
            )

            val registration = sidewalkRegistrar.startBleRegistration(applicationId, keysToEn, mobileData, secureConnectionDeviceOperation)
            // The endpoint id returned by the service wins, and applicationId is used only when
            // the third element is null. That id later addresses the challenge frame.
            var resolvedEndpointId = applicationId
            val returnedEndpointId = registration.third
            if (returnedEndpointId != null) {
                resolvedEndpointId = returnedEndpointId
            }
            val smsn = registration.fourth
            // A null SMSN throws IllegalStateException here, which the catch below turns into
            // SecureConnectionError.
            checkNotNull(smsn) { "SMSN is invalid: $smsn" }
            sidewalkRegistrar.channelPerformKeyExchange(smsn, "SMSN", registration.first, registration.second, secureConnectionDeviceOperation)

            // The shared secret pairs the node's public key with the local private key, and the
            // key derivation also takes both public keys and both nonces, so both sides' values
            // feed the session key.
            val shared = X25519Utils.x25519(enPublicKey, privateKey)
            resolvedEndpointId to KeyDerivation.deriveSessionKey(publicKey, enPublicKey, nonce, enNonce, shared)
        } catch (t: Throwable) {
            throw SecureConnectStepError12 { t }
        }

        // Challenge exchange with the end node
        val randomA = CryptoHelper.randomBytes(8)
        // writeBytes is called with ack set, so a disconnect is scheduled for 2 seconds after this
        // write unless verifyRandomA reads the reply first.
        try {
            exchangeChallenge(deviceId, sessionKey, endpointId, randomA, advertisement)
        } catch (t: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Step 38, write command to EN failed, e=$t")
            throw WriteCommandError { t.toAccessoryError() }
        }
        try {
            verifyRandomA(sessionKey, randomA)
        } catch (t: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Step 39, Read command from EN failed, e=$t")
            throw ReadCommandError { t.toAccessoryError() }
        }

        return sessionKey
    }

    /**
     * Reads one response, decodes the flex frame with the session key, then decodes the inner
     * packet with the key that frame returns. A payload shorter than 8 bytes makes copyOfRange
     * throw instead of reporting a mismatch.
     */
    suspend fun verifyRandomA(sessionKey: ByteArray, randomA: ByteArray) {
        val received = bleConnector.readMessage(amaCodec)
        pendingDisconnect?.cancel()
        val frame = flexCodec.decode(ByteArraySource(received), sessionKey)
        val packet = aslCodec.decode(ByteArraySource(frame.payload), frame.sourceId)
        // The echoed RandomA is the first 8 bytes of the payload
        val receivedRandomA = packet.payload.copyOfRange(0, 8)
        // contentEquals compares the bytes themselves, not the array references.
        if (randomA.contentEquals(receivedRandomA)) {
            return
        }
        throw RandomAMismatchError {
            Throwable(
                "RandomA sent(" + randomA.joinToString("") { "%02x".format(it) } + ") != received(" +
                    receivedRandomA.joinToString("") { "%02x".format(it) } + ")"
            ).toAccessoryError()
        }
    }

    /**
     * Sends a ReadOperation packet with an empty body to the node and wraps any failure as
     * WriteError. The reply is collected by readCommand.
     */
    suspend fun writeCommand(endpointId: String, sessionKey: ByteArray, deviceId: String, advertisement: BeaconAdvertisement) {
        try {
            val payload = aslCodec.encode(true, null, ReadOperation, OpcodeZero.INSTANCE.opcode, 7, ByteArray(0))
            // Turns the hex id into raw bytes two characters at a time. For example, "0A1b"
            // becomes 10 and 27, and "FF" becomes 255.toByte(), which is -1.
            val address = deviceId.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
            val frame = flexCodec.encodeSecurely(
                SourceAddress(Delimiters.APOSTROPHE),
                FlexAddress(address),
                if (!advertisement.isFrameIndicatorZero) LevelOne.INSTANCE else LevelZero.INSTANCE,
                sessionKey,
                payload,
                endpointId
            )
            // The endpoint id is passed as the deviceId of writeBytes, so the delayed disconnect
            // targets the endpoint.
            writeBytes(endpointId, frame, Int.MIN_VALUE, true)
        } catch (t: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Write failed, e=$t")
            throw WriteError { t.toAccessoryError() }
        }
    }

    /**
     * Applies the same two-layer decode as verifyRandomA and returns the inner payload unchanged.
     */
    suspend fun readCommand(sessionKey: ByteArray): ByteArray {
        try {
            val received = bleConnector.readMessage(amaCodec)
            pendingDisconnect?.cancel()
            val frame = flexCodec.decode(ByteArraySource(received), sessionKey)
            return aslCodec.decode(ByteArraySource(frame.payload), frame.sourceId).payload
        } catch (t: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "Read failed, e=$t")
            throw ReadError { t.toAccessoryError() }
        }
    }

    /**
     * Asks the service for a challenge, forwards the first halo command to the node as raw bytes,
     * and returns that challenge paired with the node's undecoded reply. sendChallengeResponse
     * expects this pair. deviceId is the node's endpoint id; smsn is needed only to factory-reset
     * it when the service refuses with halo commands.
     */
    suspend fun requestChallenge(deviceId: String, smsn: String): Pair<ByteArray, ByteArray> {
        val haloCommands = try {
            val headers = SidewalkApiClient.buildAuthHeaders(fetchAuthToken(authProvider), context)
            val (requestHeaders, requestBody) = RegisterRequest(headers, deviceId, acceptMode = "ACCEPT_PLAIN_TEXT")
            val response = ringFFSProxyService.challengeRequest(requestHeaders, requestBody)
            // handleResponse receives a callback that factory-resets the device with the commands a
            // refusal carries. When that callback runs is up to handleResponse.
            val (_, registerResponse) = SidewalkApiClient.handleResponse(response) { commands ->
                factoryReset(this, commands, deviceId, smsn)
            }
            // A null or empty command list is treated as an invalid response, so haloCommands[0]
            // below always has an element.
            if (registerResponse.haloCommands.isNullOrEmpty()) {
                throw InvalidResponseError { EmptyHaloCommands.INSTANCE }
            }
            registerResponse.haloCommands
        } catch (e: SidewalkError) {
            throw ChallengeRequestError { e }
        } catch (t: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "ChallengeRequestError error, e=$t")
            throw ChallengeRequestError { t.toSidewalkError() }
        }

        val challenge = haloCommands[0].chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
        try {
            // ack is false, so no disconnect is scheduled and the link stays open for the read
            // that follows.
            writeBytes(deviceId, challenge, Int.MIN_VALUE, false)
        } catch (t: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "WriteChallengeRequestError error, e=$t")
            throw WriteChallengeRequestError { t.toAccessoryError() }
        }
        val challengeResponse = try {
            // The reply is returned as read, without flex or packet decoding.
            bleConnector.readMessage(amaCodec)
        } catch (t: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "ReadChallengeResponseError error, e=$t")
            throw ReadChallengeResponseError { t.toAccessoryError() }
        }
        return challenge to challengeResponse
    }

    /**
     * Hex-encodes the challenge and the node's reply as a single key-value entry and posts it. Any
     * failure, including one from parseResponse, becomes ChallengeResponseError.
     */
    suspend fun sendChallengeResponse(deviceId: String, challenge: ByteArray, response: ByteArray) {
        try {
            val headers = SidewalkApiClient.buildAuthHeaders(fetchAuthToken(authProvider), context)
            val (requestHeaders, requestBody) = RegisterRequest(
                headers,
                deviceId,
                challengeResponse = mapOf(
                    challenge.joinToString("") { "%02x".format(it) } to response.joinToString("") { "%02x".format(it) }
                )
            )
            val serviceResponse = ringFFSProxyService.challengeResponse(requestHeaders, requestBody)
            ResponseParser.run { serviceResponse.parseResponse() }
        } catch (t: Throwable) {
            logger.log(SidewalkLogLevel.ERROR, "ChallengeResponseError error, e=$t")
            throw ChallengeResponseError { t.toSidewalkError() }
        }
    }

    suspend fun exchangeChallenge(
        deviceId: String,
        sessionKey: ByteArray,
        endpointId: String,
        randomA: ByteArray,
        advertisement: BeaconAdvertisement
    ) {
        // The endpoint id is hex-decoded the same way as the device address. Its bytes, followed
        // by the 8 RandomA bytes, form the packet body.
        val endpointBytes = endpointId.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
        val payload = aslCodec.encode(true, null, WriteOperation, 5, 269, endpointBytes + randomA)
        val address = deviceId.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
        // The security level follows the advertisement: LevelOne if the node reports itself
        // registered, LevelZero otherwise.
        val frame = flexCodec.encodeSecurely(
            SourceAddress(Delimiters.APOSTROPHE),
            FlexAddress(address),
            if (!advertisement.isFrameIndicatorZero) LevelOne.INSTANCE else LevelZero.INSTANCE,
            sessionKey,
            payload,
            endpointId
        )
        writeBytes(endpointId, frame, Int.MIN_VALUE, true)
    }

    /**
     * Unpacks the hex string from the registrar into the node's 12-byte nonce and 32-byte public
     * key.
     */
    private suspend fun performHandshake(mnum: String): Pair<ByteArray, ByteArray> {
        val raw = mnum.chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
        // The flex frame is decoded with a null key because no session key exists yet at this
        // point.
        val frame = flexCodec.decode(ByteArraySource(raw), null)
        val packet = aslCodec.decode(ByteArraySource(frame.payload), frame.sourceId)
        val reader = BitReader(ByteArraySource(packet.payload))
        // Leading fields are skipped; the 12-byte and 32-byte values are returned
        LengthDecoder.decodeLength(reader)
        reader.readByte()
        reader.readByte()
        // The nonce starts after the header and two single bytes. Nine more bytes (5 then 4)
        // follow it before the public key.
        val enNonce = reader.readBytes(12)
        reader.readBytes(5)
        reader.readBytes(4)
        return enNonce to reader.readBytes(32)
    }

    /**
     * The write runs in the caller's coroutine. With ack set, writeBytes returns at once and the
     * disconnect fires 2000 ms later, unless the reply read cancels it first.
     */
    private suspend fun writeBytes(deviceId: String, payload: ByteArray, type: Int, ack: Boolean) {
        bleConnector.bleManager.writeChunks(amaCodec, payload, type)
        if (ack) {
            // The new scope is not tied to the caller, so cancelling the caller does not cancel
            // the pending disconnect.
            pendingDisconnect = CoroutineScope(singleThreadDispatcher).launch {
                delay(2000L)
                bleConnector.disconnect()
            }
        }
    }
}
