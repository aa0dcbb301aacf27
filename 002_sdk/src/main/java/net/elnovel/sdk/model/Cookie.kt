/*
 * Mutable record pairing an id with day and month counters and update strings.
 */
package net.elnovel.sdk.model

data class Cookie(var id: String, var counterDay: Int, var counterMonth: Int, var lastUpdate: String, var firstUpdate: String, var idIntCookie: String)
