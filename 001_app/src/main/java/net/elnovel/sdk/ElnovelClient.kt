/*
 * Builds the HTTP stack for one account at construction, moves an old cookie.txt into the
 * preferences store once, and turns each page view into a counter event. postEvent reads the
 * cookie fields from preferences and updates the session id, the daily and monthly counters and
 * the first and last update dates. It then saves the cookie and runs SendRequestLambda on the IO
 * dispatcher. saveEvent and sendStock share one JSON list stored under the EVENTS key. saveEvent
 * appends to that list up to the stock limit, and sendStock drops week-old entries and sends the
 * oldest one per call. Both companion functions cast the store to SharedPrefsStorage so they can
 * read that list directly.
 */
package net.elnovel.sdk

import android.content.Context
import android.content.res.Resources
import android.util.Log
import com.google.gson.Gson
import device.DeviceType
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.Normalizer
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import model.Cookie
import model.Event
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import app.json.PayloadTypeToken
import app.json.PreferencesStore
import app.json.SharedPrefsStorage

/**
 * compte is the account written into every event; one instance owns the Retrofit client and the
 * preferences store.
 */
class ElnovelClient(
    private val context: Context,
    private val compte: String
) {

    /**
     * Starts null, so the null check in init always passes and the client is built once per
     * instance.
     */
    private var retrofit: Retrofit? = null
    var apiService: ElnovelApi? = null
    /**
     * Holds both the cookie and the event stock. The companion functions and postEvent cast it to
     * SharedPrefsStorage to read raw keys, so it must stay that type.
     */
    private val securePreferences: PreferencesStore = SharedPrefsStorage(context)

    /**
     * If the display size cannot be read, screenWidth is reported as 0.
     */
    private val screenWidth: Int = try {
        // Resources.getSystem() gives the system display metrics rather than those of context; the
        // width is in pixels.
        Resources.getSystem().displayMetrics.widthPixels
    } catch (e: Exception) {
        Log.d("StatsSdk", "Erreur taille \ufffdcran")
        0
    }

    /**
     * Joined ahead of the sub-account dimensions in postEvent's extras; when it is empty it is
     * left out.
     */
    var extraParam: String = ""

    companion object {

        /**
         * For example, "Écran" becomes "Ecran". Non-ASCII characters without a decomposed base
         * letter are dropped.
         */
        fun removeAccents(input: String): String {
            // NFD splits each accented letter into its base letter plus combining marks, and the
            // regex on the next line strips those marks.
            val temp = Normalizer.normalize(input, Normalizer.Form.NFD)
            val pattern = "\\p{InCombiningDiacriticalMarks}+"
            return temp.replace(pattern.toRegex(), "")
                .replace("[^\\p{ASCII}]".toRegex(), "")
        }

        /**
         * Rewrites the whole list on every call: the stored JSON is parsed, the event is appended,
         * and the result is written back through saveEvents.
         */
        fun saveEvent(client: ElnovelClient, event: Event) {
            // An existing timestamp is kept when a failed event is saved again, so the 7-day
            // expiry counts from its first save.
            event.timestamp = event.timestamp ?: Calendar.getInstance().timeInMillis
            // A missing EVENTS key reads as null, which gives an empty stock.
            val eventsJson = (client.securePreferences as SharedPrefsStorage).sharedPreferences.getString("EVENTS", null)
            val stock = eventsJson?.let { Gson().fromJson<List<Event>>(it, PayloadTypeToken().type)!! } ?: emptyList()

            val stockModifiable = stock.toMutableList()
            stockModifiable.add(event)

            // The stored list stays below 500 entries. Once full, the new event is dropped and the
            // stored ones are kept.
            if (stockModifiable.size < Elnovel.limiteStock) {
                Log.d("StatsSdk", "Sauvegarde -> ${event.timestamp} : ${event.page}")
                client.securePreferences.saveEvents(stockModifiable)
            } else {
                Log.d("StatsSdk", "Sauvegarde -> limite atteinte")
            }
        }

        suspend fun sendStock(client: ElnovelClient) {
            Log.d("StatsSdk", "Send stock")
            // Same wall clock in milliseconds that saveEvent stamps with, so the age test compares
            // like values.
            val maintenant = System.currentTimeMillis()
            val eventsJson = (client.securePreferences as SharedPrefsStorage).sharedPreferences.getString("EVENTS", null)
            val stock = eventsJson?.let { Gson().fromJson<List<Event>>(it, PayloadTypeToken().type)!! } ?: emptyList()

            // Events older than 7 days (604,800,000 ms) are discarded. A null timestamp counts as
            // 0, so such events are always discarded.
            val stockFiltre = stock.filter {
                (maintenant - (it.timestamp ?: 0L)) < 7 * 24 * 60 * 60 * 1000
            }

            val stockModifiable = stockFiltre.toMutableList()
            Log.d("StatsSdk", "Send stock :Nb event = ${stockModifiable.size}")

            // The head is removed and the rest saved before sending. A failure re-appends it at
            // the end through saveEvent, so it is not stored twice.
            val aEnvoyer = stockModifiable.removeFirstOrNull()
            // This write also stores the filtered list, so week-old events leave storage even when
            // there is nothing to send.
            client.securePreferences.saveEvents(stockModifiable)

            // An empty stock ends the chain here without making a request.
            if (aEnvoyer != null) {
                // The third argument is true only while more events remain after this one;
                // postEvent always passes true.
                withContext(Dispatchers.IO) {
                    // Each success sends the next stored event, one request per call. The first
                    // failure stops the chain.
                    SendRequestLambda(client, aEnvoyer, stockModifiable.isNotEmpty())()
                }
            }
        }
    }

    /**
     * Builds the HTTP stack, then migrates and deletes cookie.txt. If reading the version or the
     * label fails, the values fall back to "N/A" and "app".
     */
    init {
        if (retrofit == null) {
            val appVersion = try {
                context.packageManager?.getPackageInfo(context.packageName, 0)?.versionName ?: "N/A"
            } catch (e: Exception) {
                "N/A"
            }

            val appName = try {
                // The label is reduced to ASCII so that it can go into the User-Agent header.
                removeAccents(context.applicationInfo?.loadLabel(context.packageManager).toString())
            } catch (e: Exception) {
                "app"
            }

            // May be null, in which case string interpolation writes the text null into the agent.
            val defaultAgent = System.getProperty("http.agent")
            val deviceType = DeviceType.getDeviceType(context)
            // The format is app/version, then the default agent, then Android/ followed by a
            // device type label such as mobile or tablet.
            val userAgent = "$appName/$appVersion $defaultAgent Android/$deviceType"

            // Every request from this client gets that User-Agent through the interceptor.
            val client = OkHttpClient.Builder()
                .addInterceptor(UserAgentInterceptor(userAgent))
                .build()

            // The elnovel.baseUrl system property overrides the default, and the tests set it to
            // their local server; Retrofit requires the URL to end with a slash.
            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("elnovel.baseUrl", "https://www.stats.example/"))
                .client(client)
                .build()

            apiService = retrofit?.create(ElnovelApi::class.java)
        }

        // Migration Cookie
        val anciennesValeurs = mutableListOf<String>()
        // context is non-null, so this block always runs; a missing file leaves the list empty.
        context?.let {
            if (context.getFileStreamPath("cookie.txt").exists()) {
                try {
                    // Any read error is swallowed and keeps the lines read so far; the file is
                    // still deleted below.
                    val inputStream = context.openFileInput("cookie.txt")
                    BufferedReader(InputStreamReader(inputStream)).forEachLine { line ->
                        anciennesValeurs.add(line)
                    }
                } catch (ex: Exception) {
                }
            }
        }

        // Set only when the first line has 5 or 6 fields; otherwise the other locals keep their
        // defaults.
        var extraireAncien = false
        var cookie = ""
        var compteurJours = 0
        var compteurMois = 0
        var dernierUpdate = ""
        var premierUpdate = ""
        var intCookie = ""

        // Seule la première ligne est prise en compte
        for (ancien in anciennesValeurs) {
            // With 5 fields the internal id is first and the cookie id stays empty. With 6 fields
            // the cookie id is first and the internal id last. Any other count migrates nothing.
            val split = ancien.split(";")
            when (split.size) {
                5 -> {
                    extraireAncien = true
                    // For example, "int5;2;3;100;90" gives internal id int5, counters 2 and 3,
                    // last update 100 and first update 90.
                    intCookie = split[0]
                    // A non-numeric counter throws NumberFormatException here, outside any try, so
                    // construction fails before cookie.txt is deleted.
                    compteurJours = split[1].toInt()
                    compteurMois = split[2].toInt()
                    dernierUpdate = split[3]
                    premierUpdate = split[4]
                }
                6 -> {
                    extraireAncien = true
                    // For example, "id6;4;5;200;190;int6" gives cookie id id6 and internal id
                    // int6.
                    intCookie = split[5]
                    compteurJours = split[1].toInt()
                    compteurMois = split[2].toInt()
                    dernierUpdate = split[3]
                    premierUpdate = split[4]
                    cookie = split[0]
                }
            }
            // Leaves after the first line whatever its field count, so later lines are never read.
            break
        }

        if (extraireAncien) {
            Log.d("StatsSdk", "Found cookie to migrate")
            val cookieBdd = Cookie(
                cookie,
                compteurJours,
                compteurMois,
                dernierUpdate,
                premierUpdate,
                intCookie
            )
            // Overwrites any cookie that is already stored.
            securePreferences.saveCookie(cookieBdd)
        } else {
            Log.d("StatsSdk", "Nothing to migrate")
        }

        // The old file is removed whether or not its content was usable, so migration is attempted
        // only once.
        val cookieFile = context.getFileStreamPath("cookie.txt")
        if (cookieFile.exists()) {
            cookieFile.delete()
        }
    }

    /**
     * Envoie un événement ; les paramètres non renseignés valent "0".
     */
    suspend fun postEvent(
        page: String,
        counterExtranet: String = "0",
        subAccounts: List<String> = emptyList()
    ) {
        // Each cookie field comes from its own preference key. Absent keys give empty strings and
        // zero counters, which the steps below treat as a first send.
        val prefs = (securePreferences as SharedPrefsStorage).sharedPreferences

        val cookie = Cookie(
            prefs.getString("COOKIE_ID", "") ?: "",
            prefs.getInt("COOKIE_COUNTER_DAY", 0),
            prefs.getInt("COOKIE_COUNTER_MONTH", 0),
            prefs.getString("COOKIE_LAST_UPDATE", "") ?: "",
            prefs.getString("COOKIE_FIRST_UPDATE", "") ?: "",
            prefs.getString("COOKIE_ID_INT_COOKIE", "") ?: ""
        )

        // One timestamp serves for lastUpdate, for new ids and for the age count, so they all
        // agree.
        val maintenant = Calendar.getInstance().timeInMillis
        val maintenantStr = maintenant.toString()

        var firstCall = 0
        // Empty strings are the defaults when nothing is stored. On the first send both dates
        // become now, and firstCall marks that case.
        if (cookie.firstUpdate.equals("", ignoreCase = true)) {
            cookie.firstUpdate = maintenantStr
        }
        if (cookie.lastUpdate.equals("", ignoreCase = true)) {
            firstCall = 1
            cookie.lastUpdate = maintenantStr
        }
        if (cookie.cookieId.equals("", ignoreCase = true)) {
            // A new id is a random double, an underscore, then now in milliseconds.
            cookie.cookieId = "${Math.random()}_$maintenantStr"
        }
        // The internal id is set from the first cookie id. It does not change when cookieId later
        // rotates.
        if (cookie.idIntCookie.equals("", ignoreCase = true)) {
            cookie.idIntCookie = cookie.cookieId
        }

        // These fields use the default time zone, so day and month boundaries follow the device's
        // zone.
        val date = Calendar.getInstance()
        date.timeInMillis = maintenant
        val month = date.get(Calendar.MONTH)
        val day = date.get(Calendar.DAY_OF_MONTH)
        val year = date.get(Calendar.YEAR)
        // The time field is seconds then minutes with no padding: 5 s past minute 3 gives "53",
        // and 15 s past minute 3 gives "153".
        val sec = date.get(Calendar.SECOND)
        val min = date.get(Calendar.MINUTE)

        // Nouvel identifiant de session après 30 min d'inactivité
        if (maintenant > cookie.lastUpdate.toLong() + 1800000) {
            // On a first send lastUpdate was just set to now, so the id never rotates then.
            cookie.cookieId = "${Math.random()}_$maintenantStr"
        }

        // lastUpdate still holds the previous send's time here; it is overwritten only after the
        // counters are updated.
        val lastUpdateDate = Calendar.getInstance()
        lastUpdateDate.timeInMillis = cookie.lastUpdate.toLong()
        val previousMonth = lastUpdateDate.get(Calendar.MONTH)
        val previousDay = lastUpdateDate.get(Calendar.DAY_OF_MONTH)
        // Stays 0 unless this send repeats within 30 minutes in the same month.
        var dejaId = 0

        // Compares calendar year and month, not elapsed time, so 23:59 on the 31st and 00:01 on
        // the 1st count as a new month only 2 minutes apart.
        if (year == lastUpdateDate.get(Calendar.YEAR) && month == previousMonth) {
            // More than 30 minutes after the previous event counts as a new visit. The month
            // counter always increases, while the day counter resets to 1 when the day of month
            // differs.
            if ((lastUpdateDate.timeInMillis + 1800000) < maintenant) { // 30 * 60 * 1000 // 30 min
                // With stored day 4 and month 7 and a last hit 31 minutes earlier on the same day,
                // this gives month 8 and day 5.
                cookie.counterMonth++
                if (day == previousDay) {
                    cookie.counterDay++
                } else {
                    cookie.counterDay = 1
                }
            } else {
                // A repeat within 30 minutes sets the dejaId flag. It stays 0 on the
                // very first send, where lastUpdate was just filled in.
                if (firstCall == 0) {
                    dejaId = 1
                }
            }
        } else {
            // A new month or a new year restarts both counters and firstUpdate.
            cookie.counterMonth = 1
            cookie.counterDay = 1
            // vuDiffJour then counts from this send, so it is 0.
            cookie.firstUpdate = maintenantStr
        }

        // Stored counters default to 0, so the first send reports 1 for both.
        if (cookie.counterDay == 0) cookie.counterDay = 1
        if (cookie.counterMonth == 0) cookie.counterMonth = 1
        // Written after the counter checks and before daysBetween, which reads only firstUpdate.
        cookie.lastUpdate = maintenantStr
        // Long division truncates before rounding, so 47 hours (169,200,000 ms) gives 1 day, not
        // 2.
        var daysBetween = Math.round(
            ((maintenant - cookie.firstUpdate.toLong()) / (1000 * 60 * 60 * 24)).toDouble()
        ).toInt()
        // A clock set back before firstUpdate would otherwise give a negative count.
        if (daysBetween < 0) daysBetween = 0

        // Saved before the request goes out, so the counters advance even if the send fails.
        securePreferences.saveCookie(cookie)

        // Formatage des custom dimensions : "0;valeur,0;valeur,..."
        // Par exemple : ["value1", "value2"] -> "0;value1,0;value2"
        val customDim = subAccounts.map { value -> "0;$value" }.joinToString(",")
        // Empty parts are dropped, and extras is null when both are empty. With extraParam "" and
        // subAccounts ["a"], extras is "0;a".
        val extrasParts = listOf(extraParam, customDim).filter { it.isNotEmpty() }
        val extras = extrasParts.joinToString(",").takeIf { it.isNotEmpty() }

        // frame, counterSpecial, roi and profiling are always "0", and paraAccount keeps its
        // default "0".
        val event = Event(
            account = compte,
            screenWidth = screenWidth,
            cookie = cookie,
            page = page,
            frame = "0",
            counterSpecial = "0",
            counterExtranet = counterExtranet,
            roi = "0",
            profiling = "0",
            time = sec.toString() + min.toString(),
            dejaId = dejaId,
            vuDiffJour = daysBetween,
            subAccounts = extras
        )

        // withContext suspends postEvent until SendRequestLambda's invoke returns on the IO
        // dispatcher.
        withContext(Dispatchers.IO) {
            // A successful live send is the cue to flush the stored events.
            SendRequestLambda(this@ElnovelClient, event, true)()
        }
    }
}
