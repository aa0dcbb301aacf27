/*
 * Maps each stored cookie field to the preference key string that holds it.
 */
package net.elnovel.sdk.persistence.keys

internal enum class CookiePreferencesKeys(override val key: String) : PreferenceKeyable {
    Id("COOKIE_ID"),
    CounterDay("COOKIE_COUNTER_DAY"),
    CounterMonth("COOKIE_COUNTER_MONTH"),
    LastUpdate("COOKIE_LAST_UPDATE"),
    FirstUpdate("COOKIE_FIRST_UPDATE"),
    IdIntCookie("COOKIE_ID_INT_COOKIE");
}
