/*
 * Persists the pending event list and the counter cookie; SharedPrefsStorage implements it.
 */
package app.json

import model.Cookie

interface PreferencesStore {
    fun saveEvents(events: List<Any>)
    fun saveCookie(cookie: Cookie)
}
