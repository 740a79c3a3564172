/*
 * Stands in for the cloud's gateway endpoints, on a CloudStandIn, each only for its token (else
 * 401). The uplink (a base64 JSON message) is decoded and kept in uplinks; when it asks for
 * downlinks it is answered with the messages held (hold()) for the devices its entries name, each
 * once, as a downlink JSON whose payload is the hex of a flex frame from the cloud to the device.
 * The gateway get-time reads the flex and ASL frame of the request (GET_TIME, class 0, id 0x108)
 * and answers RESP_TIME with the cloud's GPS seconds (this machine's clock plus offsetSeconds) and
 * the request's nonce, passed through echo. The end-node get-time answers for the device its
 * message names (404 for a txId it doesn't know): fresh time-sync keys (auth key 5 bytes, random key 16, a nonce 4) under class 0,
 * id 0x226, with key index and key version in the flex header (keys 33 and 28); the keys are also
 * kept in the device's keys ("timeAuth", "timeRandom") for the device to check what it receives.
 * The frames are made and read with the project's own codecs, since both ends speak them.
 */
package hosts

import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.OperationThree
import app.frame.ByteArraySource
import app.solnenex.DstUnicast
import app.solnenex.FlexCodec
import app.solnenex.SourceAddress
import app.solnenex.SolneNexElement
import app.solnenex.SolneNexFactory
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class CloudGateway(private val cloud: CloudStandIn, private val flex: FlexCodec) {
    val address = byteArrayOf(0x0C, 0x10, 0x0D)
    /** Messages held per txId (upper-case hex) until an uplink that names the device asks for them. */
    val held = ConcurrentHashMap<String, MutableList<ByteArray>>()
    /** Every uplink's message, decoded. */
    val uplinks = CopyOnWriteArrayList<JsonObject>()
    @Volatile var offsetSeconds = 0L
    /** What RESP_TIME carries back for a request's nonce. */
    @Volatile var echo: (ByteArray) -> ByteArray = { it }
    private val asl = AslCodec(AndroidSidewalkLogger())
    private val gson = Gson()
    private val random = SecureRandom()

    init {
        cloud.on("POST", "/api/v1/halo/datapublish/mobile/end-node/uplink") { req ->
            authorized(req) ?: run {
                val body = gson.fromJson(req.body.readUtf8(), JsonObject::class.java)
                val message = gson.fromJson(String(Base64.getDecoder().decode(body["message"].asString)), JsonObject::class.java)
                uplinks += message
                val named = message["body"].asJsonArray.flatMap { it.asJsonObject["data"].asJsonObject["deviceInfo"].asJsonArray }
                    .map { it.asJsonObject["general"].asJsonObject["deviceId"].asString.uppercase() }
                val out = if (!body["getDownlinks"].asBoolean) emptyList() else named.flatMap { txId ->
                    held.remove(txId).orEmpty().map { Base64.getEncoder().encodeToString(downlink(txId, it).toByteArray()) }
                }
                CloudStandIn.json(mapOf("downlinkMessages" to out))
            }
        }
        cloud.on("POST", "/api/v1/halo/datapublish/mobile/gateway/get-time") { req ->
            authorized(req) ?: run {
                val body = gson.fromJson(req.body.readUtf8(), JsonObject::class.java)
                val (source, request) = read(body["message"].asString)
                check(request.header.address.value == 0 && request.header.address.extra == 0x108) { "not GET_TIME" }
                val nonce = request.payload.copyOfRange(8, 12)
                val seconds = System.currentTimeMillis() / 1000 - GPS_EPOCH + offsetSeconds
                val payload = ByteBuffer.allocate(12).putInt(seconds.toInt()).putInt(0).put(echo(nonce)).array()
                CloudStandIn.json(mapOf("ringnetCommand" to hex(flex.encode(SourceAddress(address), DstUnicast(source), answer(0x108, payload)))))
            }
        }
        cloud.on("POST", "/api/v1/halo/datapublish/mobile/end-node/get-time") { req ->
            authorized(req) ?: run {
                val body = gson.fromJson(req.body.readUtf8(), JsonObject::class.java)
                val txId = body["body"].asJsonArray[0].asJsonObject["data"].asJsonObject["deviceInfo"].asJsonArray[0]
                    .asJsonObject["general"].asJsonObject["deviceId"].asString
                val device = cloud.devices.firstOrNull { d -> d.txIds.values.any { it.equals(txId, true) } }
                    ?: return@on MockResponse().setResponseCode(404)
                val auth = bytes(5).also { device.keys["timeAuth"] = it }
                val randomKey = bytes(16).also { device.keys["timeRandom"] = it }
                val frame = flex.encodeFlex(
                    SourceAddress(address), DstUnicast(address), auth, answer(0x226, auth + randomKey + bytes(4)),
                    SolneNexFactory.ofVarLength(33, KEY_INDEX), SolneNexElement(28, ByteBuffer.allocate(4).putInt(KEY_VERSION).array()),
                )
                CloudStandIn.json(mapOf("deviceId" to txId, "ringnetCommand" to hex(frame)))
            }
        }
    }

    /** Holds an ASL message (class, id, payload) for the device with txId, for its next uplink. */
    fun hold(txId: String, commandClass: Int, commandId: Int, payload: ByteArray) {
        val frame = flex.encode(SourceAddress(address), DstUnicast(txId.chunked(2).map { it.toInt(16).toByte() }.toByteArray()),
            asl.encode(false, null, OperationThree, commandClass, commandId, payload))
        held.getOrPut(txId.uppercase()) { CopyOnWriteArrayList() } += frame
    }

    private fun downlink(txId: String, frame: ByteArray): String {
        val deviceInfo = mapOf(
            "general" to mapOf("deviceId" to txId, "validUntilInMs" to System.currentTimeMillis() + 60_000),
            "data" to mapOf("payload" to hex(frame)),
        )
        val v1 = mapOf("data" to mapOf("deviceInfo" to listOf(deviceInfo)))
        return gson.toJson(mapOf("body" to listOf(mapOf("command" to mapOf("v1" to listOf(v1))))))
    }

    /** The sender and the ASL packet of a hex flex frame. */
    private fun read(hex: String): Pair<ByteArray, app.codec.Packet> = runBlocking {
        val packet = flex.decode(ByteArraySource(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()), null)
        packet.sourceId to asl.decode(ByteArraySource(packet.payload), packet.sourceId)
    }

    private fun answer(commandId: Int, payload: ByteArray) = asl.encode(false, null, OperationThree, 0, commandId, payload)

    private fun authorized(req: RecordedRequest): MockResponse? =
        if (listOf("x-amz-access-token", "x-rng-access-token").any { req.getHeader(it) == "Bearer ${cloud.token}" }) null
        else MockResponse().setResponseCode(401)

    private fun bytes(n: Int) = ByteArray(n).also(random::nextBytes)

    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }

    companion object {
        const val GPS_EPOCH = 315964782L
        const val KEY_INDEX = 1
        const val KEY_VERSION = 1
    }
}
