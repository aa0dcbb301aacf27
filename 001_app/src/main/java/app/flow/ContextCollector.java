/*
 * Flow collector that casts each emitted value to a CallbackPair and hands it to a CallbackRunner
 * under withContext, so collection suspends until that runner finishes.
 */
package app.flow;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.FlowCollector;

public final class ContextCollector implements FlowCollector {
    public final EventBus target;

    public ContextCollector(EventBus target) {
        this.target = target;
    }

    // Runs each emitted callback on the default dispatcher.
    public final Object emit(Object o, Continuation continuation) {
        // Any value that is not a CallbackPair throws ClassCastException here.
        CallbackPair callback = (CallbackPair) o;
        return BuildersKt.withContext(Dispatchers.getDefault(), new CallbackRunner(callback), continuation);
    }
}
