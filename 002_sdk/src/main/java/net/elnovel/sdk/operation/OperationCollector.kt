package net.elnovel.sdk.operation

import kotlinx.coroutines.flow.FlowCollector

class OperationCollector(val queue: OperationQueue) : FlowCollector<Operation> {
    /**
     * Operations run one at a time, because emit suspends until execute finishes. One that
     * throws is dropped, and the next one still runs.
     */
    override suspend fun emit(value: Operation) {
        if (!queue.cancelled) {
            try {
                value.execute()
            } catch (e: Exception) {
            }
        }
        else {
            // Pending operations are dropped until the cancelling marker comes through
            if (value is CancellingOperation) {
                queue.cancelled = false
            }
        }
    }

}
