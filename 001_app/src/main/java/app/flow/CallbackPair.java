package app.flow;

import kotlin.jvm.functions.Function1;

public class CallbackPair {
    public final Function1 transform;
    public final Function1 errorHandler;

    /**
     * errorHandler is always null when built here, so callers must check it before invoking.
     */
    public CallbackPair(Function1 transform) {
        this.transform = transform;
        this.errorHandler = null;
    }
}
