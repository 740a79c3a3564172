/*
 * Exercises Sidewalk's public calls that need no registration flow: scanning, remote certificate
 * provisioning, deregistration and clearing the account cache. Each test gets two DeviceStandIns
 * and two cloud device records, each with a txId valid for 900 seconds, so an advertised id
 * resolves to its endpoint. The sidewalk() helper builds a client whose auth provider returns the
 * given token, by default the cloud's own, so passing another token exercises the unauthorized
 * path.
 */
package com.amazon.sidewalk

import android.bluetooth.BluetoothManager
import app.keys.KeystoreCipher
import app.norveto.BaseType
import app.solnenex.FlexCodecTest
import beacon.scan.DeviceScannerTest
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.device.BeaconInfo
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.remote.CertificateSigningRequest
import com.amazon.sidewalk.result.AuthenticateRemoteDeviceResult
import com.amazon.sidewalk.result.SidewalkResult
import hosts.AndroidKeyStoreStandIn
import hosts.CloudRegistration
import hosts.CloudStandIn
import hosts.DeviceStandIn
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SidewalkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud = CloudStandIn().start()
    private val smsnA = "3c23456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    private val smsnB = "4d23456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    private val devices = listOf(DeviceStandIn("11:22:33:44:55:66", "SW-A"), DeviceStandIn("11:22:33:44:55:77", "SW-B"))

    init {
        AndroidKeyStoreStandIn.install()
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        CloudRegistration(cloud, FlexCodecTest.codec(app))
        val expiry = System.currentTimeMillis() / 1000 + 900
        cloud.devices += CloudStandIn.Device(smsnA, "ep-a", txIds = mutableMapOf(expiry to "0102030405"))
        cloud.devices += CloudStandIn.Device(smsnB, "ep-b", txIds = mutableMapOf(expiry to "0a0b0c0d0e"))
    }

    @After
    fun tearDown() {
        devices.forEach { it.stopAdvertising() }
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    private fun sidewalk(token: String = cloud.token) = Sidewalk(app, object : SidewalkAuthProvider {
        override suspend fun getToken() = SidewalkResult.Success(token)
    })

    @Test
    fun scanFindsEachDeviceAndFailsWithBluetoothOff() = runBlocking {
        DeviceScannerTest.allowScanning(app)
        // The beacon id bytes 1…5 equal smsnA's txId 0102030405, so the scan resolves this device
        // to ep-a; battery 2 reads as Normal and 1 as Low.
        devices[0].advertise(DeviceStandIn.Beacon(id = byteArrayOf(1, 2, 3, 4, 5), battery = 2))
        devices[1].advertise(DeviceStandIn.Beacon(id = byteArrayOf(10, 11, 12, 13, 14), battery = 1))
        val sidewalk = sidewalk()

        // take(2) stops the otherwise ongoing scan after two results; sorting by name removes any
        // dependence on arrival order.
        val found = withTimeout(5000) { sidewalk.scan().take(2).toList() }
            .map { (it as SidewalkResult.Success).value }.sortedBy { it.name }
        assertEquals(listOf("SW-A" to "ep-a", "SW-B" to "ep-b"), found.map { it.name to it.endpointId })
        assertEquals(listOf(BeaconInfo.BatteryLevel.Normal, BeaconInfo.BatteryLevel.Low), found.map { it.beaconInfo.batteryLevel })

        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(false)
        // With the adapter off, the scan emits one Failure and completes, which toList() needs in
        // order to return.
        val failure = withTimeout(5000) { sidewalk.scan().toList() }.single() as SidewalkResult.Failure
        assertEquals(SidewalkError.BluetoothPoweredOff, failure.exception)
    }

    @Test
    fun provisionRemoteCertificateReturnsTheCloudsCertificatesOrTheTokenError() = runBlocking {
        val csr = CertificateSigningRequest(
            "ep-a",
            CertificateSigningRequest.DeviceDetails("ed-puk", "p256-puk", "device-signature", "tx-7"),
            CertificateSigningRequest.ServerDetails("apid", "type", "serial", "key", 1700000000, "server-signature"),
        )
        val result = sidewalk().provisionRemoteCertificate(csr) as AuthenticateRemoteDeviceResult.Success
        // The provisioning request is the last one the cloud recorded, so its body is what the
        // hash must cover.
        val body = cloud.requests.last().body.readUtf8()
        val hash = MessageDigest.getInstance("SHA-256").digest(body.toByteArray()).joinToString("") { "%02x".format(it) }
        // transactionId echoes the CSR's tx-7, and requestHash must be the lowercase hex SHA-256
        // of the exact JSON body sent, e.g. 32 bytes giving 64 hex digits.
        assertEquals(listOf("tx-7", hash), listOf(result.transactionId, result.requestHash))
        assertNotEquals(result.ed25519Cert, result.p256r1Cert)

        // Only the token changes, so the Unauthorized result comes from the cloud refusing it.
        val refused = sidewalk(token = "not-the-token").provisionRemoteCertificate(csr) as AuthenticateRemoteDeviceResult.Failure
        assertEquals(SidewalkError.Unauthorized, refused.exception)
    }

    @Test
    fun deregisterBySmsnAndBySidewalkIdRemovesTheDeviceAtTheCloud() = runBlocking {
        val sidewalk = sidewalk()
        // Deregistering by SMSN removes only smsnA's record, ep-a.
        assertTrue(sidewalk.deregisterDevice(smsnA) is SidewalkResult.Success)
        assertEquals(listOf("ep-b"), cloud.devices.map { it.endpointId })
        assertTrue(sidewalk.deregister("ep-b") is SidewalkResult.Success)
        assertTrue(cloud.devices.isEmpty())
        // A second deregister of an id already removed fails with UnrecognizedDevice.
        val gone = sidewalk.deregister("ep-b") as SidewalkResult.Failure
        assertEquals(SidewalkError.UnrecognizedDevice, gone.exception)
        // The logged call reads "sidewalkId:" with nothing after it, so the id itself does not
        // appear in the log line.
        assertTrue(ShadowLog.getLogsForTag("SidewalkSDKAndroid").any { it.msg.endsWith("Sidewalk.deregister(sidewalkId:, factoryReset: false) - completed - Success") })

        val malformed = sidewalk.deregisterDevice("not-an-smsn") as SidewalkResult.Failure
        assertTrue("${malformed.exception}", malformed.exception is SidewalkError.InvalidInputError)
    }

    @Test
    fun clearAccountCacheEmptiesTheKeyStoreAndTheAuthMaterials() = runBlocking {
        val sidewalk = sidewalk()
        sidewalk.client.accountCache.storeEncrypted("ep-a", byteArrayOf(1, 2, 3))
        sidewalk.client.authMaterialsSyncer.resolveBySmsn(smsnA)
        // dataStore is an extension that is visible only inside KeystoreCipher's scope, hence the
        // with block.
        val keys = with(KeystoreCipher) { app.dataStore }
        val materials = sidewalk.client.authMaterialsSyncer.store
        // Both stores are first shown to be non-empty, so the checks after clearAccountCache prove
        // that it emptied them.
        assertFalse(keys.data.first().asMap().isEmpty() || materials.isEmpty(BaseType.BOTH_TIME_COUNTER_BASE))

        assertTrue(sidewalk.clearAccountCache() is SidewalkResult.Success)
        assertTrue(keys.data.first().asMap().isEmpty())
        assertTrue(materials.isEmpty(BaseType.BOTH_TIME_COUNTER_BASE))
    }
}
