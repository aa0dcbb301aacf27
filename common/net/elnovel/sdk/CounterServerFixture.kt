package net.elnovel.sdk

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * For the client tests of each module: a counter server on this machine that answers 200 unless a
 * reply is queued, the library pointed at it, and the default zone set to local noon, so that half
 * an hour either side stays in the same day and month.
 */
abstract class CounterServerFixture {
    protected val minute = 60_000L
    protected val day = 24 * 60 * minute
    protected val server = MockWebServer()
    protected val context = RuntimeEnvironment.getApplication()
    protected val now = System.currentTimeMillis()
    private val zone = TimeZone.getDefault()

    @Before
    fun startServer() {
        stubs.AndroidKeyStoreStub.register()
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        server.start()
        System.setProperty("elnovel.baseUrl", server.url("/").toString())
        TimeZone.setDefault(SimpleTimeZone((12 * 60 * minute - now % day).toInt(), "noon"))
    }

    @After
    fun stopServer() {
        server.shutdown()
        TimeZone.setDefault(zone)
    }

    /** The query parameters of the next request that the server received. */
    protected fun received(): Map<String, String?> {
        val url = server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!
        return url.queryParameterNames.associateWith { url.queryParameter(it) }
    }
}
