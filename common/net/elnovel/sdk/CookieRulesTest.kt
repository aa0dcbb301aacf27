/*
 * Subclasses supply send and storeCookie for their module. This base starts the server and sets
 * the zone before each test, and restores both after. It owns three rule tests, which read every
 * result from the query parameters of the requests received.
 */
package net.elnovel.sdk

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * The cookie rules that both modules' clients follow, and for their client tests a counter server
 * on this machine that answers 200 unless a reply is queued, the library pointed at it, and the
 * default zone set to local noon, so that half an hour either side stays in the same day and month.
 */
abstract class CookieRulesTest {
    protected val minute = 60_000L
    protected val day = 24 * 60 * minute
    protected val server = MockWebServer()
    protected val context = RuntimeEnvironment.getApplication()
    /**
     * Read once per test instance; the zone offset and all stored ages are taken relative to it.
     */
    protected val now = System.currentTimeMillis()
    /**
     * Saved so that stopServer can restore the default zone.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun startServer() {
        stubs.AndroidKeyStoreStub.register()
        (server.dispatcher as QueueDispatcher).setFailFast(MockResponse())
        server.start()
        System.setProperty("elnovel.baseUrl", server.url("/").toString())
        // The offset is noon minus the UTC time of day of now, so now reads as 12:00 local: now at
        // 03:00 UTC gives +9 hours, and at 15:00 UTC gives -3 hours.
        TimeZone.setDefault(SimpleTimeZone((12 * 60 * minute - now % day).toInt(), "noon"))
    }

    @After
    fun stopServer() {
        server.shutdown()
        TimeZone.setDefault(zone)
    }

    /** Sends page "p" through the module's client; gives the query parameters the server received. */
    protected abstract fun send(): Map<String, String?>

    /** Stores cookie "sess" (day 4, month 7, first update three days ago, internal id "int"). */
    protected abstract fun storeCookie(lastUpdate: Long)

    /** The query parameters of the next request that the server received. */
    protected fun received(): Map<String, String?> {
        // Waits up to 10 seconds; the !! turns a missing request into a test failure.
        val url = server.takeRequest(10, TimeUnit.SECONDS)!!.requestUrl!!
        return url.queryParameterNames.associateWith { url.queryParameter(it) }
    }

    @Test
    fun firstHitThenRepeatWithinSession() {
        // First send on empty storage: repeat flag 0, both counters 1, and the internal id equal
        // to the new session id.
        val first = send()
        assertEquals(listOf("0", "1", "1", first["id"]), listOf(first["deja_id"], first["compteur_mois"], first["compteur_jour"], first["id_int"]))
        // Comes milliseconds after the first send, so deja_id becomes 1 while the counters and id
        // stay the same.
        val repeat = send()
        assertEquals(listOf("1", "1", "1", first["id"]), listOf(repeat["deja_id"], repeat["compteur_mois"], repeat["compteur_jour"], repeat["id"]))
    }

    @Test
    fun afterThirtyMinutesNewIdAndCountersGoUp() {
        // 31 minutes back is past the 30-minute window yet, at local noon, still on the same day.
        storeCookie(now - 31 * minute)
        val hit = send()
        assertNotEquals("sess", hit["id"])
        // vu_diff_jour is 3 because the stored first update was three days back.
        assertEquals(listOf("int", "8", "5", "0", "3"), listOf(hit["id_int"], hit["compteur_mois"], hit["compteur_jour"], hit["deja_id"], hit["vu_diff_jour"]))
    }

    @Test
    fun newMonthOrYearResetsCountersAndFirstUpdate() {
        // Another month of the same year (forward from January, back from any other month), then
        // the year before.
        val january = Calendar.getInstance()[Calendar.MONTH] == Calendar.JANUARY
        // 32 days always lands in another month, and 400 days in another year. Going forward from
        // January stays in the same year, reaching February or March.
        for (lastUpdate in listOf(if (january) now + 32 * day else now - 32 * day, now - 400 * day)) {
            storeCookie(lastUpdate)
            val hit = send()
            assertEquals(listOf("1", "1", "0"), listOf(hit["compteur_mois"], hit["compteur_jour"], hit["vu_diff_jour"]))
        }
    }
}
