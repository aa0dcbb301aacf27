/*
 * Records page-view events for one account and sends them through an EventSender, keeping a visit
 * cookie in secure preferences. The constructor builds the user agent and sender, then moves a
 * legacy cookie file into secure preferences. sendEvent loads the cookie, updates its session id
 * and counters from the elapsed time, saves it, and sends the resulting Event on the IO
 * dispatcher. A failed send is queued as JSON in secure preferences. After each successful send,
 * queued events are sent one at a time until the queue is empty or a send fails.
 */
package net.elnovel.sdk

import android.content.Context
import android.content.res.Resources
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.Normalizer
import java.util.Calendar
import net.elnovel.sdk.model.Cookie
import net.elnovel.sdk.persistence.SecureSharedPreferencesImpl
import net.elnovel.sdk.persistence.keys.CookiePreferencesKeys
import net.elnovel.sdk.persistence.keys.EventPreferencesKeys
import net.elnovel.sdk.utils.getDeviceType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.elnovel.sdk.model.Event

class ElnovelClient(
    private val context: Context,
    private val compte: String,
) {
    private val cookieStore = CookieStore()
    private val securePreferences = SecureSharedPreferencesImpl(context)
    /**
     * Set once in init; while it is null, sendEventOrSave gets no result and queues every event.
     */
    private var httpClient: EventSender? = null

    /**
     * Read on each sendEvent call and placed before the per-call subAccounts tags.
     */
    var subAccountTags: String = ""
    /**
     * Session timeout: 30 minutes is 1,800,000 ms in sendEvent's time-limit check.
     */
    private val timeoutMinute: Int = 30

    /**
     * Width of the system display in pixels, or 0 if the lookup throws.
     */
    private val screenWidth: Int = try {
        Resources.getSystem().displayMetrics.widthPixels
    } catch (ex: Exception) { 0 }

    init {
        if (httpClient == null) {
            val appVersionName = try {
                context.packageManager?.getPackageInfo(context.packageName, 0)?.versionName ?: "N/A"
            } catch (_: Exception) {
                "N/A"
            }

            val appLabel = try {
                // Any exception while loading the label gives "app" instead.
                stripAccents(context.applicationInfo?.loadLabel(context.packageManager).toString())
            } catch (_: Exception) {
                "app"
            }

            val defaultAgent = System.getProperty("http.agent")
            // For example, a label "Élan" with version 2.1 gives "Elan/2.1 " followed by the
            // system http.agent value and the device type.
            val userAgent = "$appLabel/$appVersionName $defaultAgent Android/${context.getDeviceType()}"

            httpClient = EventSender(CounterClient(userAgent))
        }

        // Move the cookie stored in the local file into the secure preferences, then delete the file
        var newCookie = false
        val localFile = context.getFileStreamPath("cookie.txt")
        val lines = ArrayList<String>()

        if (localFile.exists()) {
            try {
                val input = context.openFileInput("cookie.txt")
                // Only the first line is parsed below.
                BufferedReader(InputStreamReader(input)).forEachLine { lines.add(it) }
            } catch (_: Exception) {}
        }

        var id = ""
        var counterDay = 0
        var counterMonth = 0
        var lastUpdateCookie = ""
        var firstUpdateCookie = ""
        var idIntCook = ""

        if (lines.isNotEmpty()) {
            // Fields are split on semicolons. Five fields put the internal id first, and six put
            // the session id first and the internal id last. Any other count leaves newCookie
            // false, so nothing is migrated.
            val tabInformation = lines[0].split(";")

            if (tabInformation.size == 5) {
                newCookie = true
                idIntCook = tabInformation[0]
                counterDay = tabInformation[1].toInt()
                counterMonth = tabInformation[2].toInt()
                lastUpdateCookie = tabInformation[3]
                firstUpdateCookie = tabInformation[4]
            } else if (tabInformation.size == 6) {
                newCookie = true
                idIntCook = tabInformation[5]
                counterDay = tabInformation[1].toInt()
                counterMonth = tabInformation[2].toInt()
                lastUpdateCookie = tabInformation[3]
                firstUpdateCookie = tabInformation[4]
                id = tabInformation[0]
            }
        }

        if (newCookie) {
            val cookie = Cookie(id, counterDay, counterMonth, lastUpdateCookie, firstUpdateCookie, idIntCook)
            securePreferences.cookie = cookie
        }

        // The file is deleted whether or not it parsed, so the migration runs only once.
        if (localFile.exists()) {
            localFile.delete()
        }
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    suspend fun sendEvent(
        page: String,
        frame: String = "0",
        counterSpecial: String = "0",
        counterExtranet: String = "0",
        roi: String = "0",
        profil: String = "0",
        paraCompte: String = "0",
        subAccounts: List<String> = emptyList(),
    ) {
        val prefs = securePreferences.sharedPreferences
        val cookie = Cookie(
            id = prefs.getString(CookiePreferencesKeys.Id.key, "") ?: "",
            counterDay = prefs.getInt(CookiePreferencesKeys.CounterDay.key, 0),
            counterMonth = prefs.getInt(CookiePreferencesKeys.CounterMonth.key, 0),
            lastUpdate = prefs.getString(CookiePreferencesKeys.LastUpdate.key, "") ?: "",
            firstUpdate = prefs.getString(CookiePreferencesKeys.FirstUpdate.key, "") ?: "",
            idIntCookie = prefs.getString(CookiePreferencesKeys.IdIntCookie.key, "") ?: "",
        )

        val calendar = Calendar.getInstance()
        val currentTime = calendar.timeInMillis
        val currentTimeStr = currentTime.toString()

        var newCook = false
        var dejaId = 0

        // An empty field means no stored record, so the current time seeds both dates on the first
        // event.
        if (cookie.firstUpdate.isEmpty()) cookie.firstUpdate = currentTimeStr
        if (cookie.lastUpdate.isEmpty()) {
            // newCook marks a record that has no previous update. It keeps dejaId at 0 on the
            // first event.
            newCook = true
            cookie.lastUpdate = currentTimeStr
        }
        // The id is a random double joined to the timestamp, such as "0.52_<millis>".
        if (cookie.id.isEmpty()) cookie.id = Math.random().toString() + "_" + currentTimeStr
        if (cookie.idIntCookie.isEmpty()) cookie.idIntCookie = cookie.id

        calendar.timeInMillis = currentTime
        val currentMonth = calendar.get(Calendar.MONTH)
        val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
        val currentYear = calendar.get(Calendar.YEAR)
        val nbSec = calendar.get(Calendar.SECOND)
        val nbMin = calendar.get(Calendar.MINUTE)

        val lastUpdateMs = cookie.lastUpdate.toLong()
        // For example, lastUpdate 1,000,000 ms gives a limit of 2,800,000 ms.
        val timeLimit = lastUpdateMs + timeoutMinute * 60_000L

        // A new id is generated once the timeout since the last update has passed
        if (currentTime > timeLimit) {
            cookie.id = Math.random().toString() + "_" + currentTimeStr
        }

        calendar.timeInMillis = lastUpdateMs
        // In the same year and month, passing the timeout adds 1 to the month counter. The day
        // counter also gets 1 added on the same day, or is reset to 1 on a new day. A new month or
        // year resets both counters to 1 and restarts firstUpdate.
        if (currentYear == calendar.get(Calendar.YEAR)) {
            if (currentMonth == calendar.get(Calendar.MONTH)) {
                if (currentTime > timeLimit) {
                    cookie.counterMonth++
                    if (currentDay == calendar.get(Calendar.DAY_OF_MONTH)) {
                        cookie.counterDay++
                    } else {
                        cookie.counterDay = 1
                    }
                } else {
                    // An event within the timeout in the same month sets dejaId to 1 and leaves
                    // the counters unchanged.
                    dejaId = 1
                    // On the very first event, lastUpdate was just set to now, so this branch runs
                    // with newCook true and dejaId stays 0.
                    if (newCook) dejaId = 0
                }
            } else {
                cookie.counterMonth = 1
                cookie.counterDay = 1
                cookie.firstUpdate = currentTimeStr
            }
        } else {
            // A change of year does the same.
            cookie.counterMonth = 1
            cookie.counterDay = 1
            cookie.firstUpdate = currentTimeStr
        }

        // This lifts the first event's counters from 0 to 1, since the within-timeout branch
        // leaves them unchanged.
        if (cookie.counterDay == 0) cookie.counterDay = 1
        if (cookie.counterMonth == 0) cookie.counterMonth = 1
        cookie.lastUpdate = currentTimeStr

        // Whole days since firstUpdate. For example, 172,800,000 ms gives 2, and a clock set
        // backwards clamps to 0.
        val elapsedMs = currentTime - cookie.firstUpdate.toLong()
        val raw = (elapsedMs / (1000 * 60 * 60 * 24)).toInt()
        val ageCook = if (raw < 0) 0 else raw

        // The cookie is saved before sending, so its counters persist even if the send fails.
        securePreferences.cookie = cookie

        // An empty subAccountTags with subAccounts ["a","b"] gives "0;a,0;b". If both are empty,
        // the tags become null.
        val allTags = listOf(subAccountTags, subAccounts.joinToString(",") { "0;$it" })
            .filter { it.isNotEmpty() }
            .joinToString(",")
            .ifEmpty { null }

        val event = Event(
            account = compte,
            widthSize = screenWidth,
            cookie = cookie,
            page = page,
            frame = frame,
            counterSpecial = counterSpecial,
            counterExtranet = counterExtranet,
            roi = roi,
            profil = profil,
            paraCompte = paraCompte,
            time = "$nbSec$nbMin",
            dejaId = dejaId,
            diffView = ageCook,
            subAccounts = allTags,
        )

        withContext(Dispatchers.IO) {
            // Passing true lets a successful live send start draining the queue.
            sendEventOrSave(event, sendPendingEvents = true)
        }
    }

    // ─── Pending event management ─────────────────────────────────────────────

    private suspend fun flushPendingEvents() {
        val now = System.currentTimeMillis()
        // 604,800,000 ms, or seven days; an event with no timestamp counts as time 0 and is
        // dropped.
        val maxAge = 7L * 24L * 60L * 60L * 1000L
        val events = readPendingEvents()
            .filter { (now - (it.timeStamp ?: 0L)) < maxAge }
            .toMutableList()

        // The remainder is stored before sending. If the send fails, savePendingEvent appends this
        // event to the end of the queue.
        val event = events.removeFirstOrNull()
        securePreferences.events = events

        if (event != null) {
            // The chain of sends continues only while more events remain, so it stops on an empty
            // queue or the first failure.
            val hasMore = events.isNotEmpty()
            withContext(Dispatchers.IO) {
                sendEventOrSave(event, sendPendingEvents = hasMore)
            }
        }
    }

    private suspend fun sendEventOrSave(event: Event, sendPendingEvents: Boolean) {
        try {
            val result = httpClient?.send(event)
            // A null result happens when httpClient is null, and the event is queued just like a
            // failure.
            if (result?.isFailure == true || result == null) {
                savePendingEvent(event)
                return
            }
            if (sendPendingEvents) {
                flushPendingEvents()
            } else {
                Log.d("Elnovel", "Envoie donnée -> No pending events")
            }
        } catch (e: Exception) {
            Log.getStackTraceString(e)
            savePendingEvent(event)
        }
    }

    private fun savePendingEvent(event: Event) {
        // An existing timestamp is kept, so a requeued event keeps its original age for the
        // seven-day filter.
        event.timeStamp = event.timeStamp ?: Calendar.getInstance().timeInMillis
        val events = readPendingEvents()
        events.add(event)
        // The list is written only while it stays below Elnovel.limiteStock. Otherwise the stored
        // queue is left as it was and this event is not kept.
        if (events.size < Elnovel.limiteStock) {
            securePreferences.events = events
        }
    }

    private fun readPendingEvents(): MutableList<Event> {
        // No stored key means an empty queue.
        val raw = securePreferences.sharedPreferences.getString(EventPreferencesKeys.Events.key, null)
            ?: return mutableListOf()
        val type = TypeToken.getParameterized(List::class.java, Event::class.java).type
        // Gson rebuilds the list from the JSON that the events property stored.
        return Gson().fromJson<List<Event>>(raw, type).toMutableList()
    }

    // ─── Utilities ────────────────────────────────────────────────────────────

    companion object {
        @JvmStatic
        fun stripAccents(input: String): String {
            // NFD splits an accented letter into its base letter plus a combining mark. The first
            // regex drops the marks, and the second drops any remaining non-ASCII, so "é" becomes
            // "e" and "ß" is removed.
            val normalized = Normalizer.normalize(input, Normalizer.Form.NFD)
            return normalized
                .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
                .replace("[^\\p{ASCII}]".toRegex(), "")
        }
    }
}
