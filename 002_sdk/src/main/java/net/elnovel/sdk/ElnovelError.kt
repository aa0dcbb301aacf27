/*
 * Defines the SDK's error singletons, which extend Error rather than Exception, so catching
 * Exception misses them.
 */
package net.elnovel.sdk

sealed class ElnovelError(message: String, cause: Throwable? = null) :
    Error(message, cause) {

    object NotActivated : ElnovelError("SDK is not initialized, please call Elnovel.init(context, account) before use it")

    object AlreadyActivated : ElnovelError("SDK already activated")

}
