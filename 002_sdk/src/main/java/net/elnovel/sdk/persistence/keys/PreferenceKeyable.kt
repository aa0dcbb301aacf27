/*
 * Gives key enums a common string key property.
 */
package net.elnovel.sdk.persistence.keys

internal interface PreferenceKeyable {
    val key: String
}
