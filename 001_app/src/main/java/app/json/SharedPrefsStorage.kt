/*
 * Opens an encrypted preferences file, with keys encrypted by AES-256 SIV and values by AES-256
 * GCM under the default master key, and keeps events and cookie fields in it. If opening throws,
 * the catch block clears and deletes the existing file, then builds the same store again.
 * saveEvents writes the whole list as one JSON string, while saveCookie writes each cookie field
 * under its own key.
 */
package app.json

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import model.Cookie
import com.google.gson.Gson
import java.io.File

class SharedPrefsStorage(context: Context) : PreferencesStore {
    /**
     * If the second create in the catch block also throws, the exception escapes and construction
     * fails.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "wysitat_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (_: Exception) {
        // The stored file could not be opened: wipe it and create it again
        val sharedPrefsDir = File(context.filesDir.parent + "/shared_prefs/")
        // list() may return null; comparing with true treats that as no file, so nothing is wiped.
        if (sharedPrefsDir.exists() && sharedPrefsDir.list()?.contains("wysitat_prefs.xml") == true) {
            // commit writes synchronously, so the clear is done before the file is deleted.
            context.getSharedPreferences("wysitat_prefs", Context.MODE_PRIVATE)
                .edit().clear().commit()
            File(sharedPrefsDir, "wysitat_prefs.xml").delete()
        }
        val masterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "wysitat_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    val sharedPreferences: SharedPreferences get() = prefs

    override fun saveEvents(events: List<Any>) {
        // Each call replaces the stored EVENTS value, and an empty list is stored as [].
        val json = Gson().toJson(events)
        prefs.edit {
            putString("EVENTS", json)
        }
    }

    override fun saveCookie(cookie: Cookie) {
        // Each field has its own edit block, which uses apply by default, so the six writes are
        // separate changes.
        prefs.edit {
            putString("COOKIE_ID", cookie.cookieId)
        }
        prefs.edit {
            putInt("COOKIE_COUNTER_DAY", cookie.counterDay)
        }
        prefs.edit {
            putInt("COOKIE_COUNTER_MONTH", cookie.counterMonth)
        }
        prefs.edit {
            putString("COOKIE_LAST_UPDATE", cookie.lastUpdate)
        }
        prefs.edit {
            putString("COOKIE_FIRST_UPDATE", cookie.firstUpdate)
        }
        prefs.edit {
            putString("COOKIE_ID_INT_COOKIE", cookie.idIntCookie)
        }
    }
}
