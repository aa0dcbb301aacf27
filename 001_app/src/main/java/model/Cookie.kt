package model

/**
 * Counter cookie, stored field by field by SharedPrefsStorage.
 */
data class Cookie(
    var cookieId: String,
    var counterDay: Int,
    var counterMonth: Int,
    var lastUpdate: String,
    var firstUpdate: String,
    var idIntCookie: String
)
