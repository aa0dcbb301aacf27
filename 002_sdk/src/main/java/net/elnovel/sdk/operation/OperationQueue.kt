/*
 * Queues operations on an unbuffered channel whose collector, started at construction, runs them
 * one by one on the given scope; cancelPending makes the collector skip everything until its
 * marker arrives.
 */
package net.elnovel.sdk.operation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow

class OperationQueue(val scope: CoroutineScope  = CoroutineScope(Dispatchers.Default)) {

    /**
     * Unbuffered, so each send suspends until the collector takes the operation.
     */
    val operations: Channel<Operation> = Channel()

    @Volatile
    internal var cancelled: Boolean = false

    init {
        scope.launch {
            operations.receiveAsFlow()
                      .collect(OperationCollector(this@OperationQueue))
        }
    }

    /**
     * runBlocking returns once the send has suspended or completed; the returned Job finishes when
     * the collector takes the operation.
     */
    fun enqueue(operation: Operation) : Job {
        return runBlocking {
            // Undispatched, the send joins the channel's senders at once, so operations keep the
            // order in which they are enqueued.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                operations.send(operation)
            }
        }
    }

    fun addOperation(operation: OperationCallbacks) = enqueue(Operation(operation.callback))

    fun cancelPending() {
        // Set before the marker is sent, so operations already waiting ahead of it are skipped.
        cancelled = true
        enqueue(CancellingOperation())
    }
}
