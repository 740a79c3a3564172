/*
 * Stands in for the end device's side of registration and reset, on a DeviceLink: it holds its
 * SMSN (64 hex characters) and the "registration" key it shares with the cloud. It takes the
 * cloud's relayed commands (ASL class 4) addressed to its beacon id, its truncated SMSN, and
 * leaves every other request to the link's handler from before. It answers the capability query
 * (id 1) with its SMSN and a challenge (id 2) with the AES-CMAC of the challenge under its key.
 * RESET (id 3) is acknowledged, then the device advertises in out-of-box mode (device mode 1,
 * its truncated SMSN as the beacon id) unless ignoresReset. Every command it took is in commands.
 */
package hosts

import app.codec.OperationThree
import app.util.hexToByteString
import crypto.util.AesCmacUtils
import java.util.concurrent.CopyOnWriteArrayList

class DeviceRegistration(val link: DeviceLink, val smsn: String, val key: ByteArray) {
    val beaconId: ByteArray = CloudRegistration.bytes(hexToByteString(smsn))
    val commands = CopyOnWriteArrayList<Int>()
    @Volatile var ignoresReset = false

    init {
        val previous = link.onRequest
        link.onRequest = { request ->
            val asl = request.asl
            if (asl != null && asl.header.address.value == 4 && request.flex.header[1].data.contentEquals(beaconId)) {
                answer(request, asl.header.address.extra, asl.payload)
            } else {
                previous(request)
            }
        }
    }

    private fun answer(request: DeviceLink.Request, id: Int, payload: ByteArray) {
        commands += id
        when (id) {
            1 -> link.reply(request, OperationThree, 4, id, CloudRegistration.bytes(smsn))
            2 -> link.reply(request, OperationThree, 4, id, AesCmacUtils.cmac(key, payload))
            3 -> {
                link.reply(request, OperationThree, 4, id, ByteArray(0))
                if (!ignoresReset) link.device.advertise(DeviceStandIn.Beacon(id = beaconId, deviceMode = 1, battery = 2))
            }
        }
    }
}
