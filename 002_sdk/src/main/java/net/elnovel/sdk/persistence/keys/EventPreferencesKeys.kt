/*
 * Supplies a single preference key string, "EVENTS", through PreferenceKeyable.
 */
package net.elnovel.sdk.persistence.keys

internal enum class EventPreferencesKeys(override val key: String): PreferenceKeyable {
    Events("EVENTS")
}
