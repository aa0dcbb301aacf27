/*
 * Runs an optional action and then an optional completion, both on the default dispatcher.
 */
package net.elnovel.sdk.operation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class Operation(var actionBlock: (suspend () -> Unit)? = null, var completionBlock: (suspend () -> Unit)? = null) {
    suspend fun execute() {
        // The completion runs only if the action returns without throwing.
        withContext(Dispatchers.Default) {
            actionBlock?.invoke()
            completionBlock?.invoke()
        }
    }
}
