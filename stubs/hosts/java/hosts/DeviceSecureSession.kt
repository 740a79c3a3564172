/*
 * Stands in for the end device's side of secure connect and of the secured session, on a
 * DeviceLink (whose key it sets). Secure connect: it has its own X25519 key pair and 12-byte
 * nonce, which it sends when the cloud's command asks (class 5, id 0x108). The cloud's next
 * command (id 0x109) brings the phone's nonce and public key: it derives the session key as the
 * phone does (crypto.KeyDerivation over the X25519 shared secret) and answers with the AES-CMAC of
 * the phone's public key and nonce under challengeKey, which the cloud checks; id 0x10B it just
 * acknowledges. Plain commands are answered plainly to their sender. It answers the cloud's challenge (class 5, id 0x10A) with the
 * AES-CMAC of its bytes under challengeKey, the phone's challenge (class 5, id 0x10D: endpoint id
 * and 8 random bytes) with those 8 bytes passed through echo, and command 7 (class 0) with a
 * fresh 16-byte key that it then uses for the session, as the phone stores it. Session: a coverage
 * config (class 2, id 0: bits 0000 1110 0 mmm 01 1 f 01 period(14), ping interval u16, 0x28) is
 * acknowledged, and the device pings once each ping interval over the period: each ping but the
 * last is answered half an interval later, the last is missing then. When mmm is 1 each ping goes
 * out as a TX (id 4) event and its answer as an RX (id 3) or missing-pong (id 5) event. At the end
 * of the period the report (id 2) computed from those pings follows, with the channel as flex
 * element 17. A stop (id 1) ends the test, which then sends nothing more, and is acknowledged.
 * A metrics request (class 11, id 12) is answered with the count of metrics, then each record in
 * a plain frame to destination 22. Every other secured message is
 * echoed back as a Response with the same class, id and payload; every other plain one goes to the
 * link's handler from before (registration's relayed commands). Asked by awaitTime, it waits for
 * the time as a device advertising frame indicator 3 does (see there). Received frames are in
 * link.requests.
 */
package hosts

import app.codec.AslCodec
import app.codec.OperationThree
import app.codec.OperationTwo
import app.bridge.AndroidSidewalkLogger
import app.solnenex.DstUnicast
import app.solnenex.FlexCodec
import app.solnenex.SourceAddress
import app.solnenex.SolneNexFactory
import crypto.KeyDerivation
import crypto.util.AesCmacUtils
import crypto.util.X25519Utils
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Timer
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.timerTask
import org.bouncycastle.math.ec.rfc7748.X25519

class DeviceSecureSession(val link: DeviceLink, private val flex: FlexCodec) {
    private val random = SecureRandom()
    private val aslCodec = AslCodec(AndroidSidewalkLogger())
    private val privateKey = ByteArray(32).also { random.nextBytes(it) }
    val publicKey = ByteArray(32).also { X25519.scalarMultBase(privateKey, 0, it, 0) }
    val nonce = ByteArray(12).also { random.nextBytes(it) }

    /** The key the device shares with the cloud for its challenge (CloudStandIn.Device keys). */
    val challengeKey = ByteArray(16).also { random.nextBytes(it) }

    /** What the device makes of the phone's 8 random bytes before echoing them. */
    @Volatile var echo: (ByteArray) -> ByteArray = { it }

    /** The metrics records the device holds; metricsCount is the count it announces. */
    @Volatile var metrics: List<ByteArray> = listOf(byteArrayOf(1, 2, 3), byteArrayOf(4, 5))
    @Volatile var metricsCount: Int? = null

    /** GPS seconds of the device's clock, for the coverage events. */
    private val gpsSeconds get() = (System.currentTimeMillis() / 1000 - 315964782).toInt()

    /** GPS seconds of each time-sync frame the device took. */
    val times = CopyOnWriteArrayList<Long>()
    @Volatile private var awaiting: Pair<CloudStandIn.Device, DeviceStandIn.Beacon>? = null
    /** The coverage test running, until its report or a stop. */
    private var coverage: Timer? = null

    init {
        val previous = link.onRequest
        link.onRequest = { answer(it, previous) }
        val read = link.onMessage
        link.onMessage = { message ->
            val key = link.key
            val timeAuth = awaiting?.first?.keys?.get("timeAuth")
            if (timeAuth != null) link.key = timeAuth
            read(message)
            if (timeAuth != null) link.key = key
        }
    }

    /**
     * The device waits for the time: it reads the phone's frames under the auth key the cloud
     * issued account ("timeAuth") until a time-sync frame (class 0, id 0x108) brings the random key
     * issued with it; it then keeps the seconds in times and advertises next.
     */
    fun awaitTime(account: CloudStandIn.Device, next: DeviceStandIn.Beacon) {
        awaiting = account to next
    }

    private fun learn(phoneNonce: ByteArray, phonePublicKey: ByteArray) {
        val shared = X25519Utils.x25519(phonePublicKey, privateKey)
        link.key = KeyDerivation.deriveSessionKey(phonePublicKey, publicKey, phoneNonce, nonce, shared)
    }

    private fun answer(request: DeviceLink.Request, previous: (DeviceLink.Request) -> Unit) {
        val asl = request.asl ?: return
        val cls = asl.header.address.value
        val id = asl.header.address.extra
        val payload = asl.payload
        when {
            // Key material: a size-tagged header (0), two bytes, nonce, nine bytes, public key.
            cls == 5 && id == 0x108 -> link.reply(request, OperationThree, cls, id, byteArrayOf(0x40, 1, 0) + nonce + ByteArray(9) + publicKey)
            cls == 5 && id == 0x109 -> {
                learn(payload.copyOf(12), payload.copyOfRange(12, 44))
                link.reply(request, OperationThree, cls, id, AesCmacUtils.cmac(challengeKey, payload.copyOfRange(12, 44) + payload.copyOf(12)))
            }
            cls == 5 && id == 0x10B -> link.reply(request, OperationThree, cls, id, ByteArray(0))
            cls == 5 && id == 0x10A -> link.reply(request, OperationThree, cls, id, AesCmacUtils.cmac(challengeKey, payload))
            cls == 5 && id == 0x10D -> link.reply(request, OperationThree, cls, id, echo(payload.copyOfRange(payload.size - 8, payload.size)))
            cls == 0 && id == 7 -> {
                val longTermKey = ByteArray(16).also { random.nextBytes(it) }
                link.reply(request, OperationThree, cls, id, longTermKey)
                link.key = longTermKey
            }
            cls == 2 && id == 0 -> {
                link.reply(request, OperationThree, cls, id, ByteArray(0))
                val fields = ByteBuffer.wrap(payload)
                val head = fields.int
                runCoverage(request, head shr 20 and 7 == 1, head and 0x3FFF, fields.short.toInt())
            }
            cls == 2 && id == 1 -> {
                synchronized(this) { coverage?.cancel(); coverage = null }
                link.reply(request, OperationThree, cls, id, ByteArray(0))
            }
            cls == 11 && id == 12 -> {
                link.reply(request, OperationThree, cls, id, byteArrayOf(0, (metricsCount ?: metrics.size).toByte()))
                metrics.forEach { link.sendMessage(flex.encode(SourceAddress(link.address), DstUnicast(byteArrayOf(0x22)), it)) }
            }
            cls == 0 && id == 0x108 && request.secured && awaiting != null -> {
                val (account, next) = awaiting!!
                DeviceGateway.time(payload, account)?.let {
                    times += it
                    awaiting = null
                    link.device.advertise(next)
                }
            }
            request.secured -> link.reply(request, OperationThree, cls, id, payload)
            else -> previous(request)
        }
    }

    /** One ping each interval, each answered but the last, then the report of them at the end of the period. */
    private fun runCoverage(request: DeviceLink.Request, progress: Boolean, period: Int, interval: Int) {
        val pings = maxOf(1, period / maxOf(1, interval))
        val step = maxOf(1, interval) * 1000L
        val rssi = mutableListOf<Int>()
        val snr = mutableListOf<Int>()
        val timer = Timer(true)
        synchronized(this) { coverage?.cancel(); coverage = timer }
        fun at(millis: Long, task: () -> Unit) = timer.schedule(timerTask {
            synchronized(this@DeviceSecureSession) { if (coverage === timer) task() }
        }, millis)
        val time = { ByteBuffer.allocate(6).putInt(gpsSeconds).put(25).put(20).array() }
        for (ping in 1..pings) {
            at((ping - 1) * step) {
                if (progress) link.reply(request, OperationTwo, 2, 4, byteArrayOf(1, 14, ping.toByte()) + time())
            }
            at((ping - 1) * step + step / 2) {
                if (ping < pings) {
                    rssi += -70 - 4 * ping
                    snr += 5 + 2 * ping
                    val pong = byteArrayOf(1, snr.last().toByte(), rssi.last().toByte(), ping.toByte())
                    if (progress) link.reply(request, OperationTwo, 2, 3, pong + time())
                } else if (progress) {
                    link.reply(request, OperationTwo, 2, 5, byteArrayOf(ping.toByte()))
                }
            }
        }
        at(period * 1000L) {
            report(request, pings, rssi, snr)
            coverage = null
            timer.cancel()
        }
    }

    private fun report(request: DeviceLink.Request, pings: Int, rssi: List<Int>, snr: List<Int>) {
        val pongs = rssi.size
        // The receiver address's first byte carries its length in the top 3 bits.
        val address = link.address.copyOf().also { it[0] = (it.size shl 5 or (it[0].toInt() and 31)).toByte() }
        val report = ByteBuffer.allocate(12 + address.size).put(1).put(14).putShort(pongs.toShort()).putShort(pings.toShort())
            .put(rssi.average().toInt().toByte()).put(snr.average().toInt().toByte())
            .put(variance(rssi).toByte()).put(variance(snr).toByte()).putShort(40).put(address).array()
        val asl = aslCodec.encode(false, null, OperationThree, 2, 2, report)
        val destination = DstUnicast(request.flex.sourceId)
        link.sendMessage(
            flex.encodeFlex(
                SourceAddress(link.address), destination, link.key!!, asl,
                SolneNexFactory.ofByte(4, 1), SolneNexFactory.ofByte(27, 0), SolneNexFactory.ofUInt32(random.nextInt()),
                SolneNexFactory.ofByte(17, CHANNEL),
            )
        )
    }

    private fun variance(values: List<Int>): Int {
        val mean = values.average()
        return values.sumOf { (it - mean) * (it - mean) }.div(values.size).toInt()
    }

    companion object {
        const val CHANNEL = 37
    }
}
