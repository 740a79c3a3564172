/*
 * Robolectric tests of SidewalkAuthRepository against CloudStandIn. They cover lookups by SMSN, by
 * txId and of an endpoint's current txId, how often the mobile sync endpoint is called, how a miss
 * merges fresh material, and what happens when the token is refused.
 */
package app.norveto

import org.robolectric.RuntimeEnvironment
import app.bridge.AndroidSidewalkLogger
import app.error.InvalidAuthTokenError
import app.error.AuthMaterialSyncError
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.HaloApiClient
import com.amazon.sidewalk.result.SidewalkResult
import hosts.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SidewalkAuthRepositoryTest {
    private val smsn = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef"
    private val cloud = CloudStandIn().start()
    private lateinit var repository: SidewalkAuthRepository

    @Before
    fun setUp() {
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        val now = System.currentTimeMillis() / 1000
        // Two time-based txIds are keyed by epoch seconds. 0102030405, from 60 s ago, is the
        // current one. 0a0b0c0d0e is 900 s ahead and still resolves to the device.
        cloud.devices += CloudStandIn.Device(smsn, "ep-1", txIds = mutableMapOf(now - 60 to "0102030405", now + 900 to "0a0b0c0d0e"))
        val context = RuntimeEnvironment.getApplication()
        val token = cloud.token
        val provider = object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success(token)
        }
        repository = SidewalkAuthRepository(context, HaloApiClient.createApi(context), provider, AndroidSidewalkLogger())
    }

    @After
    fun tearDown() {
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    @Test
    fun materialsAreFetchedOnceThenServedFromTheStore() = runBlocking {
        val bySmsn = repository.resolveBySmsn(smsn)
        assertEquals("ep-1", bySmsn.deviceRef)
        assertEquals("A123456789", bySmsn.truncatedSmsn)
        // The uppercase txId finds the device that was registered with lowercase hex.
        assertEquals(bySmsn, repository.resolveDevice(TxId("0A0B0C0D0E", BaseType.TIME_BASE)))
        assertEquals("0102030405", repository.resolveCurrentTxId(SidewalkIdKey("ep-1")))
        // Three lookups make one sync request: the first fetch stored the material that the other
        // two used.
        assertEquals(1, cloud.requests.count { it.path == "/api/v1/halo/datapublish/mobile/sync" })
    }

    @Test
    fun aMergedFetchReplacesTheDevicesStaleMaterial() = runBlocking {
        repository.resolveBySmsn(smsn)
        val now = System.currentTimeMillis() / 1000
        // The cloud now holds only new txIds, from 30 s ago and 900 s ahead, while the repository
        // still holds the old ones.
        cloud.devices.single().txIds.apply { clear(); putAll(mapOf(now - 30 to "1111111111", now + 900 to "2222222222")) }
        repository.resolveDevice(TxId("2222222222", BaseType.TIME_BASE))  // a miss: only that txId is fetched and merged
        // After the merge, the current txId is the new 1111111111, not the stale 0102030405.
        assertEquals("1111111111", repository.resolveCurrentTxId(SidewalkIdKey("ep-1")))
    }

    @Test
    fun aRefusedTokenFailsTheLookup() = runBlocking {
        cloud.token = "another"  // the cloud no longer accepts the app's token
        val error = runCatching { repository.resolveBySmsn(smsn) }.exceptionOrNull()
        // The repository wraps the token failure: the AuthMaterialSyncError's cause is the
        // InvalidAuthTokenError singleton itself.
        assertSame(InvalidAuthTokenError.INSTANCE, (error as AuthMaterialSyncError).cause)
    }
}
