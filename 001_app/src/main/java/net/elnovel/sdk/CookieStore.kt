package net.elnovel.sdk

/**
 * Cookies from the latest counter reply, by account.
 */
class CookieStore {
    val cookies = mutableMapOf<String, String>()
}
