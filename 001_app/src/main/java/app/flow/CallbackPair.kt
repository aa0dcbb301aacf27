/*
 * Holds one suspend block for a sender to run, as EventBusTest hands it to SenderLauncher.
 */
package app.flow

class CallbackPair(val transform: suspend () -> Unit) {
    /**
     * errorHandler is always null when built here, so callers must check it before invoking.
     */
    val errorHandler: (suspend () -> Unit)? = null
}
