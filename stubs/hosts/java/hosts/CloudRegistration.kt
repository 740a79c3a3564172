/*
 * Stands in for the cloud's registration service, on a CloudStandIn, for the devices it knows
 * (each with its "registration" key, which the device holds too). Every call needs the account's
 * token. GetBleCapability answers with a capability query for the device the beacon id names.
 * StartBleRegistration finds the device by the SMSN its reply carries, opens a provisioning
 * session (its id in the x-amz-halo-provisioning-session-id response header) and answers with the
 * device's endpoint id, its SMSN and a challenge: 16 fresh random bytes. Each later step of the
 * session accepts the replies it gets only if every challenge it sent is answered with the
 * AES-CMAC of its bytes under the device's key; otherwise it answers 400 with an error and the
 * RESET command for the device. ChannelSetup/PerformHandshake and ApplicationSetup/RegisterEdge
 * send no new challenge, and RegisterEdge none either when sidewalkOnly (its registration is then
 * complete); ApplicationSetup/RegisterEdge names the device's application id. All commands are
 * plain flex frames from CLOUD to the device's beacon id (its truncated SMSN), ASL class 4: id 1
 * capability, id 2 challenge, id 3 RESET. UnregisterEdgeDeviceV2 answers with the RESET command
 * when a command is required, else forgets the device. AuthenticateRemoteDevice answers with
 * certificates and a signature computed (HMAC-SHA256 under the cloud's own key) from the request.
 * Secure connect's requests (operation MOBILE_GATEWAY) and steps of a session it didn't open it
 * leaves to the next handler (CloudSecureConnect).
 */
package hosts

import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.OperationOne
import app.codec.OperationZero
import app.solnenex.DstUnicast
import app.solnenex.FlexCodec
import app.solnenex.SourceAddress
import app.util.hexToByteString
import com.google.gson.Gson
import com.google.gson.JsonObject
import crypto.util.AesCmacUtils
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse

class CloudRegistration(private val cloud: CloudStandIn, private val flex: FlexCodec) {
    private class Session(val device: CloudStandIn.Device, val challenges: MutableMap<String, ByteArray> = ConcurrentHashMap())

    private val gson = Gson()
    private val aslCodec = AslCodec(AndroidSidewalkLogger())
    private val random = SecureRandom()
    private val sessions = ConcurrentHashMap<String, Session>()
    private val signingKey = ByteArray(32).also { random.nextBytes(it) }

    /** RegisterEdge completes the registration, with no application setup. */
    @Volatile var sidewalkOnly = false

    init {
        route("/public/v1/GetBleCapability/") { body ->
            if (body["operation"]?.asString == SECURE_CONNECT) return@route null
            CloudStandIn.json(mapOf("haloCommands" to listOf(command(body["deviceId"].asString, 1, ByteArray(0)))))
        }
        route("/public/v1/StartBleRegistration/") { body ->
            if (body["operation"]?.asString == SECURE_CONNECT) return@route null
            val replies = body.getAsJsonArray("deviceResponses").map { it.asString.lowercase() }
            val device = cloud.devices.firstOrNull { d -> replies.any { it.endsWith(d.smsn.lowercase()) } }
                ?: return@route error("CLOUD_DEVICE_NOT_FOUND", 404)
            val id = UUID.randomUUID().toString()
            val session = Session(device).also { sessions[id] = it }
            CloudStandIn.json(mapOf("sidewalkId" to device.endpointId, "smsn" to device.smsn, "haloCommands" to listOf(challenge(session))))
                .setHeader(SESSION, id)
        }
        step("ChannelSetup/PerformKeyExchange/") { listOf(challenge(it)) }
        step("ChannelSetup/PerformHandshake/") { emptyList() }
        step("HaloCredentials/") { listOf(challenge(it)) }
        step("RegisterEdge/", { mapOf("isRegistrationComplete" to sidewalkOnly) }) {
            if (sidewalkOnly) emptyList() else listOf(challenge(it))
        }
        step("ApplicationSetup/PerformKeyExchange/") { listOf(challenge(it)) }
        step("ApplicationSetup/PerformHandshake/") { listOf(challenge(it)) }
        step("ApplicationSetup/RegisterEdge/", {
            mapOf("applicationDeviceId" to UUID.nameUUIDFromBytes(it.device.endpointId.toByteArray()).toString())
        }) { emptyList() }
        route("/public/v1/Halo/UnregisterEdgeDeviceV2") { body ->
            val device = cloud.devices.firstOrNull { it.endpointId == body["endpointId"].asString }
                ?: return@route error("CLOUD_DEVICE_NOT_FOUND", 404)
            if (body["isCommandRequired"].asBoolean) {
                CloudStandIn.json(mapOf("haloCommands" to listOf(reset(device))))
            } else {
                cloud.devices.remove(device)
                CloudStandIn.json(emptyMap<String, Any>())
            }
        }
        route("/public/v1/remoteProvisioning/AuthenticateRemoteDevice") { body ->
            val endpointId = body["endpointId"].asString
            cloud.devices.firstOrNull { it.endpointId == endpointId } ?: return@route error("CLOUD_DEVICE_NOT_FOUND", 404)
            val details = body.getAsJsonObject("deviceDetails")
            val ed25519Cert = sign(endpointId, details["ed25519Puk"].asString)
            val p256r1Cert = sign(endpointId, details["p256r1Puk"].asString)
            CloudStandIn.json(
                mapOf(
                    "ed25519Cert" to ed25519Cert, "p256r1Cert" to p256r1Cert, "signature" to sign(ed25519Cert, p256r1Cert),
                    "transactionId" to details["transactionID"].asString,
                    "requestHash" to hex(MessageDigest.getInstance("SHA-256").digest(body.toString().toByteArray())),
                )
            )
        }
    }

    /** A POST on path for the account's token, its JSON body handed to handler. */
    private fun route(path: String, handler: (JsonObject) -> MockResponse?) {
        cloud.on("POST", Regex.escape(path)) { req ->
            cloud.authorized(req, "x-amz-access-token", "x-rng-access-token")
                ?: handler(gson.fromJson(req.body.clone().readUtf8(), JsonObject::class.java))
        }
    }

    /**
     * A step of a session: the replies checked against the challenges sent before, then the answer
     * (fields, and the commands issue makes).
     */
    private fun step(
        path: String,
        fields: (Session) -> Map<String, Any> = { emptyMap() },
        issue: (Session) -> List<String>,
    ) {
        cloud.on("POST", Regex.escape("/public/v1/$path")) { req ->
            cloud.authorized(req, "x-amz-access-token", "x-rng-access-token") ?: run {
                val session = req.getHeader(SESSION)?.let(sessions::get) ?: return@on null
                val body = gson.fromJson(req.body.clone().readUtf8(), JsonObject::class.java)
                val replies = body.getAsJsonObject("challengeResponse")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty()
                val answered = session.challenges.all { (command, bytes) ->
                    replies[command]?.lowercase()?.endsWith(hex(AesCmacUtils.cmac(session.device.keys.getValue(KEY), bytes))) == true
                }
                session.challenges.clear()
                if (!answered) return@on error("CLOUD_DEVICE_ERROR", 400, listOf(reset(session.device)))
                CloudStandIn.json(fields(session) + mapOf("haloCommands" to issue(session)))
            }
        }
    }

    private fun challenge(session: Session): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        return command(hexToByteString(session.device.smsn), 2, bytes).also { session.challenges[it] = bytes }
    }

    private fun reset(device: CloudStandIn.Device) = command(hexToByteString(device.smsn), 3, ByteArray(0))

    /** A plain flex frame from CLOUD to the device's beacon id, carrying ASL class 4 with id. */
    private fun command(beaconId: String, id: Int, payload: ByteArray): String {
        val asl = aslCodec.encode(true, null, if (id == 1) OperationZero else OperationOne, 4, id, payload)
        return hex(flex.encode(SourceAddress(CLOUD), DstUnicast(bytes(beaconId)), asl))
    }

    private fun sign(vararg parts: String): String =
        hex(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signingKey, "HmacSHA256")) }.doFinal(parts.joinToString("|").toByteArray()))

    private fun error(code: String, status: Int, commands: List<String>? = null): MockResponse =
        CloudStandIn.json(mapOf("haloCommands" to commands, "error" to mapOf("code" to code, "message" to code)), status)

    companion object {
        /** The address the cloud's frames come from. */
        val CLOUD = byteArrayOf(0x24)
        const val KEY = "registration"
        const val SESSION = "x-amz-halo-provisioning-session-id"
        private const val SECURE_CONNECT = "MOBILE_GATEWAY"

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }
}
