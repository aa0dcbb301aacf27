/*
 * Checks that CounterClient.sendEvent turns a 404 into a failure whose message carries the status,
 * and that it reports a 204 as success. It also checks that the agent string given to the
 * constructor goes out as User-Agent.
 */
package net.elnovel.sdk

import kotlinx.coroutines.runBlocking
import net.elnovel.sdk.model.Cookie
import net.elnovel.sdk.model.Event
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CounterClientTest {
    @Test
    fun nonSuccessStatusIsFailure() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(204))
        // Points the library at the local server before the client is built.
        System.setProperty("elnovel.baseUrl", server.url("/").toString())
        val client = CounterClient("agent/1")
        val event = Event("acc", 1, Cookie("c", 1, 1, "1", "1", "i"), "p", "0", "0", "0", "0", "0", "0", "1", 0, 0)
        val failed = runBlocking { client.sendEvent(event) }
        assertEquals("API call failed with status: 404", failed.exceptionOrNull()!!.message)
        assertTrue(runBlocking { client.sendEvent(event) }.isSuccess)
        // takeRequest returns requests in order, so this reads the first one, the request answered
        // 404.
        assertEquals("agent/1", server.takeRequest().getHeader("User-Agent"))
        server.shutdown()
    }
}
