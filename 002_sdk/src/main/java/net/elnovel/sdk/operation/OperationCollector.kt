package net.elnovel.sdk.operation

import kotlinx.coroutines.flow.FlowCollector

class OperationCollector(val queue: OperationQueue) : FlowCollector<Operation> {
    /**
     * Operations run one at a time, because emit suspends until execute finishes.
     */
    override suspend fun emit(value: Operation) {
        if (!queue.cancelled) {
            value.execute()
        }
        else {
            // Pending operations are dropped until the cancelling marker comes through
            if (value is CancellingOperation) {
                queue.cancelled = false
            }
        }
    }

}
