/*
 * Collects a flow of OperationCallbacks and runs each through OperationRunner on the default
 * dispatcher.
 */
package net.elnovel.sdk.operation;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowCollector;

public final class OperationFlowCollector implements FlowCollector {

    public final OperationQueue source;

    public OperationFlowCollector(OperationQueue source) {
        super();

        this.source = source;
    }

    // Runs each emitted operation on the default dispatcher.
    @Override
    public final Object emit(Object value, Continuation $completion) {
        // Any emitted value that is not OperationCallbacks throws ClassCastException here.
        OperationCallbacks operation = (OperationCallbacks) value;
        // withContext suspends the collector until the runner finishes, so operations run one
        // after another.
        return BuildersKt.withContext(Dispatchers.getDefault(), new OperationRunner(operation, null), $completion);
    }
}
