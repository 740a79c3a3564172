/*
 * Stands in for the cloud's part of secure connect, on a CloudStandIn, for the devices it knows.
 * Every halo command is a plain flex/ASL frame from CLOUD with class 5 to the device the request
 * names (by the sender of its reply there, else by the request's id), which the device answers to
 * CLOUD. ChallengeRequest (by the device's endpoint id, or out of box its truncated SMSN) sends 16
 * fresh random bytes (id 0x10A); ChallengeResponse takes the command and the device's reply as hex and accepts it only
 * when the reply ends with their AES-CMAC under the device's "challenge" key. The registration
 * steps of a secure connect (operation MOBILE_GATEWAY): GetBleCapability (by txId) asks the device
 * for its key material (id 0x108); StartBleRegistration (by endpoint id) opens a provisioning
 * session, answers with the device's SMSN and endpoint id and relays the phone's nonce and public
 * key (mobileData) to the device (id 0x109); ChannelSetup/PerformKeyExchange (in that session)
 * checks the device's reply to that, the AES-CMAC of the phone's public key and nonce under the
 * same key, and sends the closing command (id 0x10B). A refusal is a 400 with an error. Requests of
 * another operation, or in a session it didn't open, it leaves to the next handler (registration).
 */
package hosts

import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.OperationZero
import app.frame.ByteArraySource
import app.solnenex.DstUnicast
import app.solnenex.FlexCodec
import app.solnenex.SourceAddress
import app.util.hexToByteString
import com.google.gson.Gson
import com.google.gson.JsonObject
import crypto.util.AesCmacUtils
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class CloudSecureConnect(private val cloud: CloudStandIn, private val flex: FlexCodec) {
    private val gson = Gson()
    private val aslCodec = AslCodec(AndroidSidewalkLogger())
    private val challenges = ConcurrentHashMap<String, ByteArray>()

    /** The phone's key material (public key, then nonce) and device of each provisioning session. */
    private val sessions = ConcurrentHashMap<String, Pair<ByteArray, CloudStandIn.Device>>()

    init {
        cloud.on("POST", "/public/v1/halo/ChallengeRequest") { req ->
            val device = device(req) ?: return@on error("DeviceNotFound")
            val command = command(req, 0x10A, ByteArray(16).also { SecureRandom().nextBytes(it) })
            challenges[device.endpointId] = command
            CloudStandIn.json(mapOf("haloCommands" to listOf(hex(command))))
        }
        cloud.on("POST", "/public/v1/halo/ChallengeResponse") { req ->
            val body = body(req)
            val device = device(req) ?: return@on error("DeviceNotFound")
            val command = challenges.remove(device.endpointId) ?: return@on error("NoChallenge")
            val (sent, reply) = body.getAsJsonObject("challengeResponse").entrySet().single().let { it.key to it.value.asString }
            val expected = hex(AesCmacUtils.cmac(device.keys.getValue("challenge"), command.copyOfRange(command.size - 16, command.size)))
            if (sent.equals(hex(command), true) && reply.endsWith(expected, true)) CloudStandIn.json(emptyMap<String, Any>()) else error("ChallengeFailed")
        }
        cloud.on("POST", "/public/v1/GetBleCapability/") { req ->
            val body = body(req).takeIf { it["operation"]?.asString == SECURE_CONNECT } ?: return@on null
            val txId = body["deviceId"].asString
            cloud.devices.firstOrNull { d -> d.txIds.values.any { it.equals(txId, true) } }
                ?.let { CloudStandIn.json(mapOf("haloCommands" to listOf(hex(command(req, 0x108, ByteArray(0)))))) }
                ?: error("DeviceNotFound")
        }
        cloud.on("POST", "/public/v1/StartBleRegistration/") { req ->
            val body = body(req).takeIf { it["operation"]?.asString == SECURE_CONNECT } ?: return@on null
            val device = device(req) ?: return@on error("DeviceNotFound")
            val phone = body.getAsJsonObject("mobileData")
            val nonce = bytes(phone["nonce"].asString)
            val publicKey = bytes(phone["publicKey"].asString)
            val session = UUID.randomUUID().toString()
            sessions[session] = publicKey + nonce to device
            CloudStandIn.json(
                mapOf("smsn" to device.smsn, "sidewalkId" to device.endpointId, "haloCommands" to listOf(hex(command(req, 0x109, nonce + publicKey)))),
            ).setHeader(SESSION, session)
        }
        cloud.on("POST", "/public/v1/ChannelSetup/PerformKeyExchange/") { req ->
            val (phone, device) = sessions[req.getHeader(SESSION)] ?: return@on null
            val reply = body(req).getAsJsonObject("challengeResponse").entrySet().single().value.asString
            if (!reply.endsWith(hex(AesCmacUtils.cmac(device.keys.getValue("challenge"), phone)), ignoreCase = true)) return@on error("KeyExchangeFailed")
            CloudStandIn.json(mapOf("haloCommands" to listOf(hex(command(req, 0x10B, ByteArray(0))))))
        }
    }

    /** A command to the device the request is about: the sender of its reply there, else the id the request names. */
    private fun command(req: RecordedRequest, id: Int, payload: ByteArray): ByteArray {
        val body = body(req)
        val reply = body.getAsJsonArray("deviceResponses")?.firstOrNull()?.asString
            ?: body.getAsJsonObject("challengeResponse")?.entrySet()?.firstOrNull()?.value?.asString
        val address = reply?.let { runBlocking { flex.decode(ByteArraySource(bytes(it)), null) }.sourceId } ?: bytes(body["deviceId"].asString)
        return flex.encode(SourceAddress(CLOUD), DstUnicast(address), aslCodec.encode(true, null, OperationZero, 5, id, payload))
    }

    private fun body(req: RecordedRequest): JsonObject = gson.fromJson(req.body.clone().readUtf8(), JsonObject::class.java)

    private fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** The device by its endpoint id, or out of box by its truncated SMSN. */
    private fun device(req: RecordedRequest): CloudStandIn.Device? = body(req)["deviceId"].asString.let { id ->
        cloud.devices.firstOrNull { it.endpointId == id || hexToByteString(it.smsn).equals(id, true) }
    }

    private fun error(code: String): MockResponse = CloudStandIn.json(mapOf("error" to mapOf("code" to code, "message" to code)), 400)

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    companion object {
        /** The address the cloud's frames come from. */
        val CLOUD = byteArrayOf(0x24)
        private const val SECURE_CONNECT = "MOBILE_GATEWAY"
        private const val SESSION = "x-amz-halo-provisioning-session-id"
    }
}
