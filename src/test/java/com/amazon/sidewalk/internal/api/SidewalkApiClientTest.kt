/*
 * Checks how SidewalkApiClient.handleResponse turns failed cloud replies into exceptions. A JSON
 * error carrying haloCommands passes each command to the callback and maps to FactoryResetDevice.
 * A plain-text 502 comes out as a ServerErrorWrapper wrapping an HttpStatusException that holds
 * the status and body.
 */
package com.amazon.sidewalk.internal.api

import app.error.HttpStatusException
import app.error.ServerErrorWrapper
import app.util.toSidewalkError
import com.amazon.sidewalk.errors.SidewalkError
import com.amazon.sidewalk.internal.api.token.AuthToken
import com.google.gson.JsonObject
import hosts.CloudStandIn
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SidewalkApiClientTest {
    private val cloud = CloudStandIn().start()

    @After
    fun tearDown() {
        cloud.stop()
        System.clearProperty("sidewalk.baseUrl")
    }

    @Test
    fun serverErrorsReachTheCallerWithTheirCommandsAndBody() = runBlocking {
        System.setProperty("sidewalk.baseUrl", cloud.baseUrl)
        val context = RuntimeEnvironment.getApplication()
        val service = SidewalkApiClient.createService(context, "V2")
        val headers = SidewalkApiClient.buildAuthHeaders(AuthToken.create(cloud.token), context)
        // The !! on exceptionOrNull asserts that the call throws; a call that succeeds fails the
        // test with a NullPointerException.
        suspend fun failure(onHaloCommands: HaloCommandExecutor = {}) = runCatching {
            SidewalkApiClient.handleResponse(service.unregisterEdgeDevice(headers, JsonObject()), onHaloCommands)
        }.exceptionOrNull()!!

        var answer = CloudStandIn.json(mapOf("haloCommands" to listOf("0a0b"), "error" to mapOf("code" to "DEVICE_FACTORY_RESET", "message" to "reset")), 400)
        // The handler reads the answer variable on each request, so reassigning it later changes
        // the reply without registering the route again.
        cloud.on("POST", "/public/v1/Halo/UnregisterEdgeDeviceV2") { answer }
        val commands = mutableListOf<String>()
        assertSame(SidewalkError.FactoryResetDevice, failure { commands += it }.toSidewalkError())
        assertEquals(listOf("0a0b"), commands)

        answer = MockResponse().setResponseCode(502).setBody("gateway down")
        val status = (failure() as ServerErrorWrapper).cause as HttpStatusException
        assertEquals(502, status.statusCode)
        assertTrue(status.message.endsWith("gateway down"))
    }
}
