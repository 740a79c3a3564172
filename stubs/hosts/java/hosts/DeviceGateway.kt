/*
 * Stands in for the end device's part in a gateway pass, on a DeviceLink whose address is the
 * txId the device advertises (its beacon is the DeviceStandIn's). It takes the time-sync frame: a
 * frame tagged under the auth key the cloud issued the device (the account's key "timeAuth"),
 * carrying ASL class 0, id 0x108 with [GPS seconds, 0, 0, random key]; when the random key is the
 * one the cloud issued ("timeRandom") it keeps the seconds in times. Every other frame is a
 * downlink: kept in downlinks and answered with an acknowledgement (the downlink's class and id,
 * status 0) in a frame encrypted under the account's key "device", from its address, whose
 * FLEX_KEY_RX_WINDOW_INTERVAL (36) is its scanMode.
 */
package hosts

import app.bridge.AndroidSidewalkLogger
import app.codec.AslCodec
import app.codec.OperationThree
import app.solnenex.DstUnicast
import app.solnenex.FlexCodec
import app.solnenex.SourceAddress
import app.solnenex.SolneNexFactory
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

class DeviceGateway(
    val link: DeviceLink,
    private val account: CloudStandIn.Device,
    private val flex: FlexCodec,
    @Volatile var scanMode: Int = 33,
) {
    val times = CopyOnWriteArrayList<Long>()
    val downlinks = CopyOnWriteArrayList<DeviceLink.Request>()
    private val asl = AslCodec(AndroidSidewalkLogger())

    init {
        account.keys.getOrPut("device") { ByteArray(16).also(SecureRandom()::nextBytes) }
        link.onMessage = { message ->
            account.keys["timeAuth"]?.let { link.key = it }
            link.answer(message)
        }
        link.onRequest = ::take
    }

    private fun take(request: DeviceLink.Request) {
        val packet = request.asl ?: return
        if (request.secured && packet.header.address.value == 0 && packet.header.address.extra == 0x108) {
            time(packet.payload, account)?.let { times += it }
        } else {
            downlinks += request
            val ack = asl.encode(false, null, OperationThree, packet.header.address.value, packet.header.address.extra, byteArrayOf(0))
            link.sendMessage(flex.encodeFlex(
                SourceAddress(link.address), DstUnicast(request.flex.sourceId), account.keys["device"]!!, ack,
                SolneNexFactory.ofByte(4, 1), SolneNexFactory.ofByte(36, scanMode),
            ))
        }
    }

    companion object {
        /** The GPS seconds of a time-sync payload, when it carries the random key the cloud issued account. */
        fun time(payload: ByteArray, account: CloudStandIn.Device): Long? {
            val fields = ByteBuffer.wrap(payload)
            val seconds = fields.int.toLong() and 0xFFFFFFFFL
            fields.int
            val randomKey = ByteArray(16).also { fields.get(it) }
            return seconds.takeIf { randomKey.contentEquals(account.keys["timeRandom"]) }
        }
    }
}
