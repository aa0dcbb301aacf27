package net.elnovel.sdk

/**
 * The client's cookie store; it holds nothing yet.
 */
class CookieStore
