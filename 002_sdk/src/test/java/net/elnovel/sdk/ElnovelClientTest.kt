/*
 * Applies the app module's checks to the sdk module's client, whose cookie and pending events are
 * typed properties of SecureSharedPreferencesImpl rather than raw preference keys. Migration, the
 * one-request-per-success chain, the week cutoff and the 499 cap are all asserted through those
 * properties.
 */
package net.elnovel.sdk

import kotlinx.coroutines.runBlocking
import net.elnovel.sdk.model.Cookie
import net.elnovel.sdk.model.Event
import net.elnovel.sdk.persistence.SecureSharedPreferencesImpl
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The migration and pending-event rules of ElnovelClient, and through CookieRulesTest its cookie
 * rules, with the stored preferences set up for each branch.
 */
@RunWith(RobolectricTestRunner::class)
class ElnovelClientTest : CookieRulesTest() {
    private lateinit var storage: SecureSharedPreferencesImpl
    /**
     * Built on first use, after the test has stored its cookie or events.
     */
    private val client by lazy { ElnovelClient(context, "acc") }

    @Before
    fun openStorage() {
        storage = SecureSharedPreferencesImpl(context)
    }

    /**
     * Only the live hit's request is taken here; chained pending sends are left for received().
     */
    override fun send(): Map<String, String?> {
        runBlocking { client.sendEvent("p") }
        return received()
    }

    override fun storeCookie(lastUpdate: Long) {
        storage.cookie = Cookie("sess", 4, 7, lastUpdate.toString(), (now - 3 * day).toString(), "int")
    }

    private fun stored(page: String, age: Long) =
        Event("acc", 1, Cookie("c", 1, 1, "1", "1", "i"), page, "0", "0", "0", "0", "0", "0", "1", 0, 0, null, now - age)

    @Test
    fun cookieFileOfFiveOrSixFieldsIsMigrated() {
        for ((line, expected) in listOf("int5;2;3;100;90" to Cookie("", 2, 3, "100", "90", "int5"),
            "id6;4;5;200;190;int6" to Cookie("id6", 4, 5, "200", "190", "int6"))) {
            context.openFileOutput("cookie.txt", 0).use { it.write(line.toByteArray()) }
            ElnovelClient(context, "acc")
            assertEquals(expected, storage.cookie)
            assertFalse(context.getFileStreamPath("cookie.txt").exists())
        }
    }

    @Test
    fun afterSuccessPendingEventsGoOneRequestEachAndWeekOldOnesDropped() {
        storage.events = listOf(stored("old", 8 * day), stored("s1", 60 * minute), stored("s2", 2 * minute))
        send()
        val resent = List(2) { received() }
        assertEquals(listOf("s1", "s2"), resent.map { it["ParaPage"] })
        // Truncated to whole seconds, since Event.timeStampFormat divides by 1000 without
        // rounding.
        assertEquals(((now - 2 * minute) / 1000).toString(), resent[1]["timestamp"])
        assertEquals(3, server.requestCount)
        assertEquals(0, storage.events.size)
    }

    @Test
    fun failedHitsAreStoredUpTo499() {
        // 498 stored events plus the failed live hit make 499; the next failure is refused at 500.
        storage.events = List(498) { stored("s$it", minute) }
        server.enqueue(MockResponse().setResponseCode(500))
        send()
        assertEquals(499, storage.events.size)
        assertEquals("p", storage.events.last().page)
        // With the server gone the send fails, and the list stays at 499 with p still last.
        server.shutdown()
        runBlocking { client.sendEvent("down") }
        assertEquals(499, storage.events.size)
        assertEquals("p", storage.events.last().page)
    }
}
