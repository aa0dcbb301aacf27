/*
 * Fills in the GET request for one counting event: the HTTPS URL, a Referer header, and query
 * parameters drawn from the event, its cookie fields and constants. CounterClient.sendEvent calls
 * it inside Ktor's url block, passing both the request builder and that request's URLBuilder.
 */
package net.elnovel.sdk

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import io.ktor.http.path
import io.ktor.http.takeFrom
import net.elnovel.sdk.model.Event

/**
 * Configures the counter request: URL, Referer header and query parameters.
 */
internal object CounterRequestLambda {
    internal fun buildCounterRequest(event: Event, requestBuilder: HttpRequestBuilder, urlBuilder: URLBuilder, unusedUrlBuilder: URLBuilder) {
        urlBuilder.protocol = URLProtocol.HTTPS
        urlBuilder.host = "www.counter.example"
        // When the JVM property elnovel.baseUrl is set, takeFrom replaces the scheme, host and
        // port set above. Its path is then overwritten by the next line.
        System.getProperty("elnovel.baseUrl")?.let { urlBuilder.takeFrom(it) }
        // The account becomes one encoded path segment, so account abc gives
        // /images/abc/compteur.php.
        urlBuilder.path("images", event.account, "compteur.php")

        requestBuilder.header("Referer", "http://www.mobile-counter.example")

        // Ktor's parameter appends a value as its toString text and leaves out any key whose value
        // is null.
        requestBuilder.parameter("nom", event.account)
        requestBuilder.parameter("tps", event.time)
        requestBuilder.parameter("ecran", event.widthSize.toString())
        // Empty strings are still sent, as origine= with no value.
        requestBuilder.parameter("origine", "")
        requestBuilder.parameter("origine_force", "")
        requestBuilder.parameter("frame", event.frame)
        requestBuilder.parameter("ParaElnovel", event.counterSpecial)
        requestBuilder.parameter("CompteurExtranet", event.counterExtranet)
        requestBuilder.parameter("ParaPage", event.page)
        requestBuilder.parameter("ParaProfiling", event.profil)
        requestBuilder.parameter("ParaCompte", event.paraCompte)
        requestBuilder.parameter("ParaRoi", event.roi)
        requestBuilder.parameter("ojd_version", "2")
        requestBuilder.parameter("cookie", "1")
        requestBuilder.parameter("deja_cookie", "1")
        requestBuilder.parameter("version", "3")
        requestBuilder.parameter("id", event.cookie.id)
        requestBuilder.parameter("id_int", event.cookie.idIntCookie)
        requestBuilder.parameter("compteur_mois", event.cookie.counterMonth.toString())
        requestBuilder.parameter("compteur_jour", event.cookie.counterDay.toString())
        requestBuilder.parameter("deja_id", event.dejaId.toString())
        requestBuilder.parameter("vu_diff_jour", event.diffView.toString())
        requestBuilder.parameter("vu_time_prec", event.cookie.firstUpdate)
        requestBuilder.parameter("page_js", "http://www.mobile-counter.example")
        // timestamp and SubAccount are appended last, and only when the event has them.
        if (event.timeStampFormat != null) {
            requestBuilder.parameter("timestamp", event.timeStampFormat)
        }
        if (event.subAccounts != null) {
            requestBuilder.parameter("SubAccount", event.subAccounts)
        }
    }
}
