/*
 * Keeps the SDK's events and cookie in an encrypted preferences file. Events are stored as a
 * single Gson JSON string under one key. The cookie is split into six scalar entries, one per
 * cookie key, and the composite cookie property reads and writes through those six properties.
 * Missing entries read back as an empty list, empty strings or zero, never null.
 */
package net.elnovel.sdk.persistence

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import net.elnovel.sdk.model.Cookie
import net.elnovel.sdk.model.Event
import net.elnovel.sdk.persistence.keys.CookiePreferencesKeys
import net.elnovel.sdk.persistence.keys.EventPreferencesKeys

/**
 * Default arguments are evaluated left to right, so the master key exists before "wysitat_prefs"
 * is opened with it. Keys use deterministic AES256_SIV, so lookups by name still match; values use
 * AES256_GCM. Any SharedPreferences can be passed in instead.
 */
internal class SecureSharedPreferencesImpl(context: Context, masterKey: MasterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
    .build(), val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
    context,
    "wysitat_prefs",
    masterKey,
    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
)) : SecureSharedPreferences {
    override var events: List<Event>
        get() = sharedPreferences.getString(EventPreferencesKeys.Events.key, null)?.run {
            // With no stored string, run is skipped and the elvis gives an empty list. The type
            // token carries the generic List of Event type that Gson needs.
            val typei: Type = object : TypeToken<List<Event?>?>() {}.type
            Gson().fromJson(this, typei)
        } ?: emptyList()
        set(value) {
            val serialized = Gson().toJson(value)
            // apply() updates the in-memory map at once and writes to disk in the background, so
            // the next get already sees this list.
            sharedPreferences.edit().putString(EventPreferencesKeys.Events.key, serialized).apply()
        }

    override var cookie: Cookie
        get() = Cookie(
            id = cookieId,
            counterDay = cookieCounterDay,
            counterMonth = cookieCounterMonth,
            lastUpdate = cookieLastUpdate,
            firstUpdate = cookieFirstUpdate,
            idIntCookie = cookieIdIntCookie,
        )
        set(value) {
            // Each field goes through its own setter and edit, so the cookie is saved as six
            // separate entries, not one atomic record.
            cookieId = value.id
            cookieCounterDay = value.counterDay
            cookieCounterMonth = value.counterMonth
            cookieLastUpdate = value.lastUpdate
            cookieFirstUpdate = value.firstUpdate
            cookieIdIntCookie = value.idIntCookie
        }
    /**
     * An absent key reads as "" here and in the other string fields, and as 0 for the counters.
     */
    override var cookieId: String
        get() = sharedPreferences.getString(CookiePreferencesKeys.Id.key, "") ?: ""
        set(value) {
            sharedPreferences.edit().putString(CookiePreferencesKeys.Id.key, value).apply()
        }
    override var cookieCounterDay: Int
        get() = sharedPreferences.getInt(CookiePreferencesKeys.CounterDay.key, 0)
        set(value) {
            sharedPreferences.edit().putInt(CookiePreferencesKeys.CounterDay.key, value).apply()
        }
    override var cookieCounterMonth: Int
        get() = sharedPreferences.getInt(CookiePreferencesKeys.CounterMonth.key, 0)
        set(value) {
            sharedPreferences.edit().putInt(CookiePreferencesKeys.CounterMonth.key, value).apply()
        }
    override var cookieLastUpdate: String
        get() = sharedPreferences.getString(CookiePreferencesKeys.LastUpdate.key, "") ?: ""
        set(value) {
            sharedPreferences.edit().putString(CookiePreferencesKeys.LastUpdate.key, value).apply()
        }
    override var cookieFirstUpdate: String
        get() = sharedPreferences.getString(CookiePreferencesKeys.FirstUpdate.key, "") ?: ""
        set(value) {
            sharedPreferences.edit().putString(CookiePreferencesKeys.FirstUpdate.key, value)
                .apply()
        }
    override var cookieIdIntCookie: String
        get() = sharedPreferences.getString(CookiePreferencesKeys.IdIntCookie.key, "") ?: ""
        set(value) {
            sharedPreferences.edit().putString(CookiePreferencesKeys.IdIntCookie.key, value).apply()
        }
}
