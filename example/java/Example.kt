/*
 * The example: an app's part, run under Robolectric against the stand-ins. It starts the stand-in
 * cloud (knowing one device) and the stand-in device (advertising out of box), points the library
 * at the cloud, builds Sidewalk with the app's Context and an auth provider returning a token,
 * then scans, registers the device, connects to it securely, writes a message and prints what
 * comes back at each step. Run it with:
 *   mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.Manifest
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import app.bridge.AndroidSidewalkLogger
import app.norveto.SidewalkAuthRepository
import app.solnenex.FlexCodec
import app.util.hexToByteString
import com.amazon.sidewalk.Sidewalk
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.message.MessageDescriptor
import com.amazon.sidewalk.message.MessageType
import com.amazon.sidewalk.message.SidewalkMessage
import com.amazon.sidewalk.result.SidewalkResult
import hosts.AndroidKeyStoreStandIn
import hosts.CloudRegistration
import hosts.CloudSecureConnect
import hosts.CloudStandIn
import hosts.DeviceLink
import hosts.DeviceRegistration
import hosts.DeviceSecureSession
import hosts.DeviceStandIn
import java.security.SecureRandom
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class Example {
    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // The phone: Bluetooth on, the scan permissions granted, location on.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)

        // The cloud, knowing a device by its SMSN: registered, the device advertises txId
        // 0102030405; out of box, its truncated SMSN. The device and the cloud share its keys.
        AndroidKeyStoreStandIn.install()
        val cloud = CloudStandIn().start()
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        val provider = object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success(cloud.token)
        }
        // The stand-ins speak the device's frames with the library's own codec.
        val logger = AndroidSidewalkLogger()
        val flex = FlexCodec(app, SidewalkAuthRepository(app, HaloApiClient.createApi(app), provider, logger), logger)
        CloudRegistration(cloud, flex)
        CloudSecureConnect(cloud, flex)
        val smsn = "0123456789abcdef".repeat(4)
        val truncated = hexToByteString(smsn)
        val device = DeviceStandIn("11:22:33:44:55:66", "SW-1")
        val session = DeviceSecureSession(DeviceLink(device, flex), flex)
        val key = ByteArray(16).also(SecureRandom()::nextBytes)
        DeviceRegistration(session.link, smsn, key)
        val now = System.currentTimeMillis() / 1000
        cloud.devices += CloudStandIn.Device(
            smsn, "a1b2c3d4e5", txIds = mutableMapOf(now - 60 to "0102030405", now + 900 to truncated),
            keys = mutableMapOf(CloudRegistration.KEY to key, "challenge" to session.challengeKey),
        )
        device.advertise(DeviceStandIn.Beacon(id = CloudRegistration.bytes(truncated), deviceMode = 1, battery = 2))

        val sidewalk = Sidewalk(app, provider)
        withTimeoutOrNull(10_000) {
            sidewalk.scan().take(1).collect { result ->
                when (result) {
                    is SidewalkResult.Success -> with(result.value) {
                        println("found $name ($address): endpointId=$endpointId rssi=$rssi mode=${beaconInfo.deviceMode} battery=${beaconInfo.batteryLevel}")
                    }
                    is SidewalkResult.Failure -> println("scan failed: ${result.exception}")
                }
            }
        } ?: println("no device found")

        println("register: ${sidewalk.registerDevice(truncated).shown()}")
        // Registered, the device advertises its txId.
        device.advertise(DeviceStandIn.Beacon(id = byteArrayOf(1, 2, 3, 4, 5), battery = 2))
        when (val connected = sidewalk.secureConnectDevice(smsn)) {
            is SidewalkResult.Failure -> println("secure connect failed: ${connected.exception}")
            is SidewalkResult.Success -> {
                val connection = connected.value
                val answer = async { withTimeoutOrNull(10_000) { connection.subscribe().first() } }
                println("write: ${connection.write(SidewalkMessage("hello".toByteArray(), MessageDescriptor(MessageType.Set, 1))).shown()}")
                when (val reply = answer.await()) {
                    is SidewalkResult.Success -> println("answer: ${String(reply.value.message)} (${reply.value.descriptor.type::class.simpleName})")
                    else -> println("no answer: $reply")
                }
                connection.disconnect()
            }
        }

        device.stopAdvertising()
        cloud.stop()
    }
}

private fun SidewalkResult<*>.shown() = when (this) {
    is SidewalkResult.Success -> "Success ${value?.let { it::class.simpleName }}"
    is SidewalkResult.Failure -> "Failure $exception"
}
