/*
 * Wraps one suspend block as the unit of work that OperationQueue runs.
 */
package net.elnovel.sdk.operation

class OperationCallbacks(val callback: suspend () -> Unit) {
    // onError is always null, since this is the only constructor.
    val onError: (suspend () -> Unit)? = null
}
