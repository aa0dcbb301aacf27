/*
 * Drives the Elnovel companion against a local MockWebServer, whose base URL reaches the library
 * through a system property, and checks the path, query parameters and headers of each hit it
 * receives. The companion object owns the server, which starts once before all tests and stops
 * after them, so requests carry over from one test to the next. Each test must take exactly the
 * requests it caused, or the next test reads the wrong hit.
 */
package net.elnovel.sdk

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/**
 * The jobs through the static Elnovel companion, as an app calls it, in each module. The companion
 * keeps its client once initialised, so the tests run in name order from test1.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ElnovelTest {
    companion object {
        /**
         * Shared by all tests, so its queue and requestCount count from the very first request of
         * the run.
         */
        val server = MockWebServer()
        const val notInitialized = "SDK is not initialized, please call Elnovel.init(context, account) before use it"

        @BeforeClass @JvmStatic
        fun startServer() {
            // Registered before any init so that the library's encrypted storage finds an
            // AndroidKeyStore provider under Robolectric.
            stubs.AndroidKeyStoreStub.register()
            // Fails page "lost" until it comes back from the stock with its timestamp.
            server.dispatcher = object : Dispatcher() {
                // Answers 500 only for ParaPage=lost sent without a timestamp, so the first try of
                // that hit fails while its resend, which carries a timestamp, gets 200 like every
                // other request.
                override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(
                    if (request.requestUrl!!.queryParameter("ParaPage") == "lost" && request.requestUrl!!.queryParameter("timestamp") == null) 500 else 200)
            }
            server.start()
            // This must be set before test1 calls init, so the library sends its hits to the mock
            // server.
            System.setProperty("elnovel.baseUrl", server.url("/").toString())
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.shutdown()
    }

    /**
     * Waits up to ten seconds for the next hit; a timeout gives null, and the !! fails the test
     * instead of letting it hang.
     */
    private fun next(): RecordedRequest = server.takeRequest(10, TimeUnit.SECONDS)!!

    private fun RecordedRequest.param(name: String) = requestUrl!!.queryParameter(name)

    @Test
    fun test1_sendBeforeInitFailsAndSubAccountsAreIgnored_initMigratesCookieFileOnce() {
        val context = RuntimeEnvironment.getApplication()
        assertFalse(Elnovel.isInit())
        assertEquals(notInitialized, Elnovel.send("home").exceptionOrNull()!!.message)
        Elnovel.setSubAccounts(listOf("early"))
        Elnovel.clearSubAccounts()
        // The last semicolon field of the first line, intOld, later shows up as id_int, and the
        // file is gone after init.
        context.openFileOutput("cookie.txt", 0).use { it.write("old;2;3;1000;900;intOld\nnext".toByteArray()) }

        assertTrue(Elnovel.init(context, "acc").isSuccess)
        assertTrue(Elnovel.isInit())
        assertFalse(context.getFileStreamPath("cookie.txt").exists())
        // A second init fails and keeps the first account, since the next path still uses acc.
        assertEquals("SDK already activated", Elnovel.init(context, "other").exceptionOrNull()!!.message)

        assertTrue(Elnovel.send("home").getOrThrow())
        val request = next()
        assertEquals("/images/acc/compteur.php", request.requestUrl!!.encodedPath)
        assertEquals("intOld", request.param("id_int"))
        // One request in total proves that the send and the sub accounts set before init produced
        // no hit.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun test2_sendOverloads() {
        Elnovel.send("p1")
        Elnovel.send("p2", listOf("x"))
        Elnovel.send("p3", "ext")
        Elnovel.send("p4", "ext", listOf("y"))
        val requests = List(4) { next() }
        assertEquals(listOf("p1", "p2", "p3", "p4"), requests.map { it.param("ParaPage") })
        // Sends without an extranet value get 0; sub accounts passed to one send are prefixed with
        // 0; and are absent when none are given.
        assertEquals(listOf("0", "0", "ext", "ext"), requests.map { it.param("CompteurExtranet") })
        assertEquals(listOf(null, "0;x", null, "0;y"), requests.map { it.param("SubAccount") })
        val first = requests[0]
        // page_js must equal the Referer header, whose host is one of two fixed values checked
        // below.
        for ((name, value) in listOf("nom" to "acc", "ecran" to "320", "origine" to "", "origine_force" to "",
            "frame" to "0", "ParaElnovel" to "0", "ParaProfiling" to "0", "ParaCompte" to "0", "ParaRoi" to "0",
            "ojd_version" to "2", "cookie" to "1", "deja_cookie" to "1", "version" to "3",
            "page_js" to first.getHeader("Referer"))) {
            assertEquals(name, value, first.param(name))
        }
        for (name in listOf("tps", "id", "id_int", "compteur_mois", "compteur_jour", "deja_id", "vu_diff_jour", "vu_time_prec")) {
            assertTrue(name, first.param(name)!!.isNotEmpty())
        }
        // A fresh hit carries no timestamp; only a resent one gets it, as test4 shows.
        assertNull(first.param("timestamp"))
        assertTrue(first.getHeader("Referer")!!.matches(Regex("http://www\\.mobile-(stats|counter)\\.example")))
        assertTrue(first.getHeader("User-Agent")!!.endsWith(" Android/mobile"))
    }

    @Test
    fun test3_subAccountsUntilCleared() {
        Elnovel.setSubAccounts(listOf("a", "b"))
        Elnovel.send("p", listOf("x"))
        // Companion sub accounts come first with 1; and stay until cleared, then the per-send ones
        // follow with 0;, so a, b and x give 1;a,1;b,0;x.
        assertEquals("1;a,1;b,0;x", next().param("SubAccount"))
        Elnovel.clearSubAccounts()
        Elnovel.send("p")
        assertNull(next().param("SubAccount"))
    }

    @Test
    fun test4_failedHitIsStockedAndSentAfterNextSuccess() {
        Elnovel.send("lost")
        assertEquals("lost", next().param("ParaPage"))
        // The stocked hit is resent only after a later send succeeds, so back arrives before lost.
        Elnovel.send("back")
        assertEquals("back", next().param("ParaPage"))
        val resent = next()
        assertEquals("lost", resent.param("ParaPage"))
        // The timestamp is in Unix seconds and must lie within a minute of the test's clock.
        val seconds = resent.param("timestamp")!!.toLong()
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 60)
    }
}
