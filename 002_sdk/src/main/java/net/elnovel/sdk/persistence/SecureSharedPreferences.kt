/*
 * Declares the stored SDK state: the event list, the whole cookie, and each cookie field as its
 * own read-write property.
 */
package net.elnovel.sdk.persistence

import net.elnovel.sdk.model.Cookie
import net.elnovel.sdk.model.Event

internal interface SecureSharedPreferences {
    var events: List<Event>
    var cookie: Cookie
    var cookieId: String
    var cookieCounterDay: Int
    var cookieCounterMonth: Int
    var cookieLastUpdate: String
    var cookieFirstUpdate: String
    var cookieIdIntCookie: String
}
