/*
 * Sends one stored Event to the counter endpoint and decides what happens to it afterwards. invoke
 * maps the event and its cookie onto sendCounter through the client's apiService. A successful
 * HTTP response calls sendStock on the client, but only when the handlePending flag given at
 * construction is set. A non-success response, a null apiService or any caught Exception passes
 * the event to saveEvent instead.
 */
package net.elnovel.sdk

import android.util.Log
import model.Event
import kotlin.math.roundToLong

class SendRequestLambda(
    private val client: ElnovelClient,
    private val event: Event,
    private val handlePending: Boolean
) {
    suspend operator fun invoke() = try {
        // The cookie supplies the id, the monthly and daily counters and the first-update value.
        // event.timestamp is divided by 1000 and rounded, so 1500 becomes "2" and 1499 becomes
        // "1". A null timestamp leaves that query out.
        event.cookie.let { cookie ->
            client.apiService?.sendCounter(
                account = event.account,
                referer = "http://www.mobile-stats.example",
                name = event.account,
                time = event.time,
                widthSize = event.screenWidth.toString(),
                origine = "",
                origine_force = "",
                frame = event.frame,
                counterSpecial = event.counterSpecial,
                counterExtranet = event.counterExtranet,
                page = event.page,
                profil = event.profiling,
                paraAccount = event.paraAccount,
                roi = event.roi,
                // fixed protocol values
                ojdVersion = 2,
                cookie = 1,
                dejaCookie = 1,
                version = 3,
                idCookie = cookie.cookieId,
                idCookieInt = cookie.idIntCookie,
                counterMonth = cookie.counterMonth,
                counterDay = cookie.counterDay,
                dejaId = event.dejaId,
                vuDiffJour = event.vuDiffJour,
                vuTimePrec = cookie.firstUpdate,
                urlWebSite = "http://www.mobile-stats.example",
                timestamp = event.timestamp?.let { "${(it.toDouble() / 1000).roundToLong()}" },
                subAccount = event.subAccounts
            )
        }.also {
            Log.d("Elnovel", "Envoie donnée -> timeStamp: ${event.timestamp} page: ${event.page} subAccounts: ${event.subAccounts}")
            // A null response, which happens when apiService is null, falls into the failure
            // branch just like a non-2xx status.
            when {
                it?.isSuccessful == true -> {
                    Log.d("Elnovel", "Envoie donnée -> OK")
                    // sendStock runs only after a successful response, and only for instances
                    // built with handlePending set to true.
                    if(handlePending) {
                        Log.d("Elnovel", "Envoie donnée -> Handle pending events")
                        ElnovelClient.sendStock(client)
                    } else {
                        Log.d("Elnovel", "Envoie donnée -> No pending events")
                    }
                }
                else -> {
                    Log.d("Elnovel", "Envoie donnée -> FAIL")
                    ElnovelClient.saveEvent(client, event)
                }
            }
        }
    } catch(exception: Exception) {
        Log.e("Elnovel", "Envoie donnée -> FAIL : ${exception.message ?: "Unknown"}")
        // A thrown exception is handled the same way as a failed response: the event goes back to
        // saveEvent.
        ElnovelClient.saveEvent(client, event)
    }
}
