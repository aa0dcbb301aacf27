/*
 * Records page views for an account, keeps a visitor cookie in secure preferences and sends each
 * view through Retrofit. On construction it builds an HTTP client with its own user agent unless a
 * Retrofit is injected, then moves any cookie from the old text file into secure preferences. Each
 * send call updates the cookie's session id and its day and month counters, builds an Event and
 * hands it to launchRequest. A failed request stores the event. A successful one may drain stored
 * events one at a time, with each success chaining to the next through sendStock.
 */
package net.elnovel.sdk

import android.content.Context
import android.content.res.Resources
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.elnovel.sdk.model.Cookie
import net.elnovel.sdk.model.Event
import net.elnovel.sdk.persistence.SecureSharedPreferences
import net.elnovel.sdk.persistence.SecureSharedPreferencesImpl
import net.elnovel.sdk.utils.getDeviceType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.Calendar

/**
 * saveCookie is the legacy cookie file and is used only by migrateCookie. retrofit and elnovelApi
 * can be injected; when retrofit is null, init replaces both.
 */
internal open class ElnovelImpl(
    context: Context,
    compte: String,
    val saveCookie: Save = SaveImpl("cookie.txt"),
    val securePreferences: SecureSharedPreferences = SecureSharedPreferencesImpl(context),
    var retrofit: Retrofit? = null,
    var elnovelApi: ElnovelApi? = null,
) {

    private var screenWidth: Int = getScreenWidth()
    private var account: String = compte
    private var appContext: Context = context

    companion object {
        /**
         * Reads the system display width once, when the instance is built, and returns 0 if the
         * metrics can't be read.
         */
        fun getScreenWidth(): Int {
            var width = 0
            try {
                val metrics = Resources.getSystem().displayMetrics
                width = metrics.widthPixels
            } catch (e: Exception) {
                Log.d("Elnovel", "Erreur taille \uFFFDcran")
            }
            return width
        }
    }

    init {
        // The default client is built only when no Retrofit is injected. In that case, any
        // elnovelApi passed in is kept as it is.
        if(retrofit == null) {
            // A failed package lookup leaves versionName as "N/A".
            val packageInfo = try {
                appContext.packageManager.getPackageInfo(appContext.packageName, 0)
            } catch (e: Exception) {
                null
            }

            val versionName = packageInfo?.versionName ?: "N/A"

            val applicationName = try {
                appContext.applicationInfo?.loadLabel(appContext.packageManager).toString()
            }
            catch (e: Exception) {
                "app"
            }

            val defaultAgent = System.getProperty("http.agent")

            val deviceType = getDeviceType(appContext)

            // For example, label Reader and version 1.2 give "Reader/1.2 ", followed by the system
            // http.agent and then "Android/" plus the device type.
            val userAgent = "$applicationName/$versionName $defaultAgent Android/$deviceType"

            val client = OkHttpClient.Builder()
                .addInterceptor(UserAgentInterceptor(userAgent))
                .build()

            retrofit = Retrofit.Builder()
                .baseUrl("https://www.analytics.example/")
                .client(client)
                .build()
            elnovelApi = retrofit?.create(ElnovelApi::class.java)
        }
        // Runs on every construction, after the API is set up, so the old cookie file is read and
        // deleted each time an instance is created.
        migrateCookie()
    }

    /**
     * Stamps the event with the current time if it has none, so that sendStock can age it out
     * later. The size is checked after adding, so with limiteStock at 100 the list grows to at
     * most 99 events, and any newer events are dropped.
     */
    private fun saveInStock(event: Event) {
        var timestamp =  event.timeStamp

        if(timestamp == null) {
            timestamp = Calendar.getInstance().timeInMillis
            event.timeStamp = timestamp
        }

        val temp = securePreferences.getEvents().toMutableList()
        temp.add(event)
        if (temp.size < Elnovel.limiteStock) {
            Log.d("Elnovel", "Sauvegarde -> $timestamp : ${event.page}")
            securePreferences.setEvents(temp)
        } else {
            Log.d("Elnovel", "Sauvegarde -> limite atteinte")
        }
    }

    /**
     * Drops stored events older than one week, takes the first remaining one off the list and
     * saves the rest before sending. This keeps the removed event from being sent twice; if that
     * send fails, launchRequest appends it again at the end.
     */
    suspend private fun sendStock() {
        Log.d("Elnovel", "Send stock")

        val currentTimestamp = System.currentTimeMillis()
        val oneWeekInMillis = 1000L * 60 * 60 * 24 * 7

        val tempStock = securePreferences.getEvents()
            .filter { event ->
                val timestamp = event.timeStamp ?: 0L
                (currentTimestamp - timestamp) < oneWeekInMillis
            }
            .toMutableList()

        Log.d("Elnovel", "Send stock :Nb event = ${tempStock.size}")

        val eventEnCour = tempStock.removeFirstOrNull()

        securePreferences.setEvents(tempStock)

        if (eventEnCour != null) {
            launchRequest(eventEnCour, tempStock.isNotEmpty())
        }

    }

    /**
     * Every tracking field defaults to "0". Updates and saves the cookie, then sends one event and
     * lets launchRequest drain stored events after a success.
     */
    internal suspend fun send(page: String = "0", frame: String = "0", counterSpecial: String = "0", counterExtranet: String = "0", roi: String = "0", profil: String = "0", paraCompte: String = "0") {
        var dejaId = 0
        var diffView = 0
        var firstCall = false

        //Récupération du cookie sauvegardé
        val cookie = securePreferences.getCookie()

        //Gestion du cookie
        val calendar = Calendar.getInstance()
        val timestamp = calendar.timeInMillis
        val timestampString = timestamp.toString()

        cookie.firstUpdate =
            if (cookie.firstUpdate.equals("", ignoreCase = true)) timestampString else cookie.firstUpdate
        // firstCall is true only when no earlier call has set lastUpdate.
        if (cookie.lastUpdate.equals("", ignoreCase = true)) firstCall = true
        cookie.lastUpdate =
            if (cookie.lastUpdate.equals("", ignoreCase = true)) timestampString else cookie.lastUpdate
        // idIntCookie copies the first id and then keeps it, while id below is replaced at each
        // new session.
        cookie.id =
            if (cookie.id.equals("", ignoreCase = true)) Math.random()
                .toString() + "_" + timestampString else cookie.id
        cookie.idIntCookie =
            if (cookie.idIntCookie.equals("", ignoreCase = true)) cookie.id else cookie.idIntCookie

        val vmois = calendar[Calendar.MONTH]
        val vjour = calendar[Calendar.DAY_OF_MONTH]
        val vannee = calendar[Calendar.YEAR]
        val second = calendar[Calendar.SECOND]
        val minute = calendar[Calendar.MINUTE]
        val lastUpdate = cookie.lastUpdate.toLong()
        // A session lasts 30 minutes from the last call. On the very first call lastUpdate has
        // just been set to now, so dif is negative and the same-session branch runs, where
        // firstCall keeps dejaId at 0.
        val delaiSession = lastUpdate + 1800 * 1000
        val dif = timestamp.compareTo(delaiSession)

        // After more than 30 minutes without a call, a new session id is made.
        cookie.id = if (dif > 0) Math.random()
            .toString() + "_" + timestampString else cookie.id


        calendar.timeInMillis = lastUpdate //dernière mise à jour
        val vmoisLastCookie = calendar[Calendar.MONTH]
        val vjourLastCookie = calendar[Calendar.DAY_OF_MONTH]
        val anneeLastCookie = calendar[Calendar.YEAR]

        // Counters carry on only within the same calendar year and month. For example, a last call
        // on 31 January followed by one on 1 February resets both to 1.
        if (vannee == anneeLastCookie) { //on incrémente que si l'année est la même
            if (vmois == vmoisLastCookie) { //on incrémente que si le mois est le même
                if (dif > 0) { //si la différence entre le timestamp actuel et la dernière mise à jour est > 0 c'est que la session a expirée donc on incrément
                    cookie.counterMonth = cookie.counterMonth + 1
                    // Inside a new session, counterDay grows on the same day and restarts at 1 on
                    // a new day.
                    if (vjour == vjourLastCookie) {
                        cookie.counterDay = cookie.counterDay + 1
                    } else {
                        cookie.counterDay = 1
                    }
                } else { //sinon c'est une navigation dans la même session
                    if (!firstCall) { //si ce n'est pas le premier appel on recharge on indique dejaId à 1
                        dejaId = 1
                    } //sinon on ne fait rien on ne pense pas à incrémenter le compteur du jour et du mois
                }
            } else {
                cookie.counterMonth = 1
                cookie.counterDay = 1
                cookie.firstUpdate = timestampString
            }
        } else { // a new year also restarts both counters and firstUpdate
            cookie.counterMonth = 1
            cookie.counterDay = 1
            cookie.firstUpdate = timestampString
        }

        // Keeps counters that were stored as 0 from being sent as 0.
        if (cookie.counterDay == 0) cookie.counterDay = 1
        if (cookie.counterMonth == 0) cookie.counterMonth = 1

        cookie.lastUpdate = timestampString

        // Counts whole days since firstUpdate, which resets at each new month or year. The Long
        // division truncates first, so 3 days and 20 hours gives 3.
        diffView = Math.round(((timestampString.toLong() - cookie.firstUpdate.toLong()) / (60 * 60 * 24 * 1000)).toDouble()).toInt()
        if (diffView < 0) diffView = 0

        //Sauvegarde du cookie
        securePreferences.setCookie(cookie)

        // "$second$minute" joins the two numbers without padding; for example, second 7 and minute
        // 45 give "745".
        val event = Event(this.account, screenWidth, cookie,page, frame, counterSpecial,counterExtranet,roi,profil,paraCompte,"$second$minute",dejaId,diffView)
        launchRequest(event, true)
        Result.success(true)
    }


    /**
     * Runs on the IO dispatcher. A null elnovelApi gives a null response, which takes the failure
     * branch and stores the event, and a thrown exception does the same.
     */
    internal suspend fun launchRequest(event: Event,sendPendingEvent: Boolean) = withContext(Dispatchers.IO) {
        try {
            val response = elnovelApi?.send(
                wysi = event.account,
                os = "http://www.mobile-analytics.example",
                sid = event.account,
                t = event.time,
                r = event.widthSize.toString(),
                src = "",
                redir = "",
                frame = event.frame,
                cs = event.counterSpecial,
                ce = event.counterExtranet,
                u = event.page,
                prf = event.profil,
                crz = event.paraCompte,
                roi = event.roi,
                r2 = 2,
                r3 = 1,
                r4 = 1,
                r5 = 3,
                rg = event.cookie.id,
                rgi = event.cookie.idIntCookie,
                uc = event.cookie.counterMonth,
                uj = event.cookie.counterDay,
                uf = event.dejaId,
                ned = event.diffView,
                uin = event.cookie.firstUpdate,
                ref = "http://www.mobile-analytics.example",
                timeStampFormat = event.timeStampFormat
            )
            Log.d("Elnovel", "Envoie donnée -> ${event.timeStamp} : ${event.page}")
            if(response?.isSuccessful == true) {
                Log.d("Elnovel", "Envoie donnée -> OK")
                // sendStock calls back here with this flag set only while more events remain. A
                // run of successes therefore empties the stock one event per request, and the
                // first failure stops the chain.
                if(sendPendingEvent) {
                    Log.d("Elnovel", "Envoie donnée -> Handle pending events")
                    sendStock()
                } else {
                    Log.d("Elnovel", "Envoie donnée -> No pending events")
                }
            } else {
                Log.d("Elnovel", "Envoie donnée -> FAIL")
                saveInStock(event)
            }
        } catch (e: Exception) {
            Log.e("Elnovel", "Envoie donnée -> FAIL : ${e.message ?: "Unknown"}")
            saveInStock(event)
        }
    }

    /**
     * Reads only the first line of the legacy file and splits it on ';'. With five fields there is
     * no Rg, so it stays empty; with six, Rg comes first and RgI last. Any other count migrates
     * nothing. The file is deleted in every case, so each legacy file is migrated at most once.
     */
    fun migrateCookie() {
        val oldCookieIterator = saveCookie.ReadStock(appContext).iterator()

        var newCookieFound = false;
        var migratedCookieRg = ""
        var migratedCookieRgi = ""
        var migratedCookieUm = 0
        var migratedCookieUj = 0
        var migratedCookieUin = ""
        var migratedCookieLu = ""

        if (oldCookieIterator.hasNext()) {
            // Retrieve old data to map it into the new cookie
            // Five-field cookies contain
            // RgI
            // UM
            // UJ
            // UIn
            // Lu
            val line = oldCookieIterator.next()
            val tmp = line.split(";").toTypedArray()
            if (tmp.size == 5) {
                newCookieFound = true
                migratedCookieRgi = tmp[0]
                migratedCookieUm = tmp[1].toInt()
                migratedCookieUj = tmp[2].toInt()
                migratedCookieUin = tmp[3]
                migratedCookieLu = tmp[4]
            }
            // Six-field cookies contain
            // Rg
            // UM
            // UJ
            // UIn
            // Lu
            // RgI
            if (tmp.size == 6) {
                newCookieFound = true
                migratedCookieRgi = tmp[5]
                migratedCookieUm = tmp[1].toInt()
                migratedCookieUj = tmp[2].toInt()
                migratedCookieUin = tmp[3]
                migratedCookieLu = tmp[4]
                migratedCookieRg = tmp[0]
            }
        }

        if (newCookieFound) {
            Log.d("Elnovel", "Found cookie to migrate")
            // Arguments follow the Cookie constructor's order: Rg, UM, UJ, UIn, Lu, RgI.
            val migratedCookie = Cookie(
                migratedCookieRg,
                migratedCookieUm,
                migratedCookieUj,
                migratedCookieUin,
                migratedCookieLu,
                migratedCookieRgi
            )
            securePreferences.setCookie(migratedCookie)
        } else {
            Log.d("Elnovel", "Nothing to migrate")
        }
        // Delete old file
        saveCookie.deleteFile(appContext)
    }

}
