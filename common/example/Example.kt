/*
 * Drives the Elnovel entry point against a local server. home and news succeed, offline is
 * answered 500 and kept, and again succeeds and pulls the kept hit after it, so five request lines
 * print.
 */
package example

import net.elnovel.sdk.Elnovel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/**
 * Counts pages against a counter server on this machine and prints each request line it receives.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // Registered before init, as CookieRulesTest also does for its clients.
        stubs.AndroidKeyStoreStub.register()
        val server = MockWebServer()
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        // Replies in the order of the hits they answer: the library sends one hit at a time.
        listOf(200, 200, 500).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        server.start()
        System.setProperty("elnovel.baseUrl", server.url("/").toString())
        // Prints count request lines, waiting up to 10 seconds for each; a timeout prints null.
        val received = { count: Int -> repeat(count) { println(server.takeRequest(10, TimeUnit.SECONDS)?.requestLine) } }

        Elnovel.init(RuntimeEnvironment.getApplication(), "demo")
        Elnovel.setSubAccounts(listOf("a", "b"))
        Elnovel.send("home")
        Elnovel.send("news", listOf("x"))
        received(2)
        // This hit gets the queued 500, so it is stored.
        Elnovel.send("offline")
        received(1)
        // The reply queue is empty by now, so the fail-fast default answers 200, and the stored
        // offline hit is sent right after again.
        Elnovel.send("again")
        received(2)
        server.shutdown()
    }
}
