/*
 * Robolectric test of SidewalkAccountManager's encrypted store, with AndroidKeyStoreStandIn
 * installed and sidewalk.baseUrl set to CloudStandIn's baseUrl. Bytes stored for an endpoint id
 * read back equal. After removal, a load fails with LoadTokenError.
 */
package app.keys

import app.bridge.AndroidSidewalkLogger
import app.error.LoadTokenError
import com.amazon.sidewalk.authentication.SidewalkAuthProvider
import com.amazon.sidewalk.internal.api.AuthApi
import com.amazon.sidewalk.internal.api.RingClientsApiService
import com.amazon.sidewalk.result.SidewalkResult
import hosts.AndroidKeyStoreStandIn
import hosts.CloudStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SidewalkAccountManagerTest {
    private val cloud = CloudStandIn().start()

    @After
    fun tearDown() {
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    @Test
    fun encryptedEntryRoundTripsForTheUserAndIsRemoved() = runBlocking {
        AndroidKeyStoreStandIn.install()
        // The property is set before AuthApi.create() and RingClientsApiService.create() run
        // below.
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        // An AuthApi client on the stand-in
        val authApi = AuthApi.create()
        val token = cloud.token
        val provider = object : SidewalkAuthProvider {
            override suspend fun getToken() = SidewalkResult.Success(token)
        }
        val manager = SidewalkAccountManager(RuntimeEnvironment.getApplication(), authApi, RingClientsApiService.create(), provider, AndroidSidewalkLogger())

        manager.storeEncrypted("ep-1", byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), manager.loadEncrypted("ep-1"))
        // The last request the cloud received was the token info lookup, made while storing or
        // loading with the provider's token.
        assertEquals("/auth/o2/tokeninfo", cloud.requests.last().path)

        manager.removeStored("ep-1")
        // Loading a removed entry throws an error rather than giving an empty or null result.
        assertTrue(runCatching { manager.loadEncrypted("ep-1") }.exceptionOrNull() is LoadTokenError)
    }
}
