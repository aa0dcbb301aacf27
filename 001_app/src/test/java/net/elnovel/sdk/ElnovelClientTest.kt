/*
 * Runs the shared cookie rules against the app module's client and adds checks of cookie.txt
 * migration and of the event stock. Results are read straight from SharedPrefsStorage's
 * preferences, under the same keys the client uses.
 */
package net.elnovel.sdk

import app.json.PayloadTypeToken
import app.json.SharedPrefsStorage
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import model.Cookie
import model.Event
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The migration and stock rules of ElnovelClient, and through CookieRulesTest its cookie rules,
 * with the stored preferences set up for each branch.
 */
@RunWith(RobolectricTestRunner::class)
class ElnovelClientTest : CookieRulesTest() {
    private lateinit var storage: SharedPrefsStorage
    /**
     * Built on first use, after the test has stored its cookie or events, so init and the first
     * send see them.
     */
    private val client by lazy { ElnovelClient(context, "acc") }

    @Before
    fun openStorage() {
        storage = SharedPrefsStorage(context)
    }

    /**
     * A send may chain stock sends, so only the first request is taken here; the tests take the
     * rest with received().
     */
    override fun send(): Map<String, String?> {
        runBlocking { client.postEvent("p") }
        return received()
    }

    override fun storeCookie(lastUpdate: Long) =
        storage.saveCookie(Cookie("sess", 4, 7, lastUpdate.toString(), (now - 3 * day).toString(), "int"))

    /**
     * An event whose timestamp is age milliseconds before now; every other field is a fixed value.
     */
    private fun stored(page: String, age: Long) =
        Event("acc", 1, Cookie("c", 1, 1, "1", "1", "i"), page, "0", "0", "0", "0", "0", "0", "1", 0, 0, null, now - age)

    /**
     * A missing key reads as an empty list.
     */
    private fun stock(): List<Event> =
        Gson().fromJson(storage.sharedPreferences.getString("EVENTS", "[]"), PayloadTypeToken().type)

    @Test
    fun cookieFileOfFiveOrSixFieldsIsMigrated() {
        val prefs = storage.sharedPreferences
        val keys = listOf("COOKIE_ID", "COOKIE_LAST_UPDATE", "COOKIE_FIRST_UPDATE", "COOKIE_ID_INT_COOKIE")
        // The five-field line leaves the cookie id empty; the six-field line carries both ids.
        for ((line, expected) in listOf("int5;2;3;100;90" to listOf("", "100", "90", "int5"), "id6;4;5;200;190;int6" to listOf("id6", "200", "190", "int6"))) {
            context.openFileOutput("cookie.txt", 0).use { it.write(line.toByteArray()) }
            // Constructing a client runs the migration; the instance itself is not used.
            ElnovelClient(context, "acc")
            assertEquals(expected, keys.map { prefs.getString(it, null) })
            assertEquals(line.split(";")[1].toInt(), prefs.getInt("COOKIE_COUNTER_DAY", 0))
            assertEquals(line.split(";")[2].toInt(), prefs.getInt("COOKIE_COUNTER_MONTH", 0))
            assertFalse(context.getFileStreamPath("cookie.txt").exists())
        }
    }

    @Test
    fun afterSuccessStockIsSentOneRequestEachAndWeekOldHitsDropped() {
        // old is 8 days old and is dropped before sending; s1 and s2 follow the live hit in stored
        // order.
        storage.saveEvents(listOf(stored("old", 8 * day), stored("s1", 60 * minute), stored("s2", 2 * minute)))
        send()
        val resent = List(2) { received() }
        assertEquals(listOf("s1", "s2"), resent.map { it["ParaPage"] })
        // The app module sends the stored timestamp in seconds, rounded to the nearest second.
        assertEquals(((now - 2 * minute) / 1000.0).let { Math.round(it) }.toString(), resent[1]["timestamp"])
        // One live hit plus two stock hits; the week-old event is never sent.
        assertEquals(3, server.requestCount)
        assertEquals(0, stock().size)
    }

    @Test
    fun failedHitsAreStockedUpTo499() {
        // 498 stored events plus the failed live hit make 499, one below the limit of 500.
        storage.saveEvents(List(498) { stored("s$it", minute) })
        server.enqueue(MockResponse().setResponseCode(500))
        send()
        assertEquals(499, stock().size)
        assertEquals("p", stock().last().page)
        // With the server down the send fails, and the 500th entry is refused, so p stays last.
        server.shutdown()
        runBlocking { client.postEvent("down") }
        assertEquals(499, stock().size)
        assertEquals("p", stock().last().page)
    }
}
