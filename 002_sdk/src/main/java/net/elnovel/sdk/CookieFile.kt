/*
 * Constructing this class binds the name cookie.txt to a local value.
 */
package net.elnovel.sdk

class CookieFile {

    init {
        val filename = "cookie.txt"
    }
}
