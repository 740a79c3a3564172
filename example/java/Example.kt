/*
 * The example: an app's part, run under Robolectric against the stand-ins. It starts the stand-in
 * cloud (knowing one device) and the stand-in device (advertising), points the library at the
 * cloud, builds Sidewalk with the app's Context and an auth provider returning a token, scans and
 * prints what comes back. Run it with:
 *   mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
import android.Manifest
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import com.amazon.sidewalk.Sidewalk
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.result.SidewalkResult
import hosts.CloudStandIn
import hosts.DeviceStandIn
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

        // The cloud, knowing a device whose beacon carries txId 0102030405 for the next 15 minutes.
        val cloud = CloudStandIn().start()
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        cloud.devices += CloudStandIn.Device(
            "0123456789abcdef".repeat(4), "ep-1", txIds = mutableMapOf(System.currentTimeMillis() / 1000 + 900 to "0102030405"),
        )
        val device = DeviceStandIn("11:22:33:44:55:66", "SW-1")
        device.advertise(DeviceStandIn.Beacon(id = byteArrayOf(1, 2, 3, 4, 5), battery = 2))

        val token = cloud.token
        val sidewalk = Sidewalk(app, object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success(token)
        })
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

        device.stopAdvertising()
        cloud.stop()
    }
}
