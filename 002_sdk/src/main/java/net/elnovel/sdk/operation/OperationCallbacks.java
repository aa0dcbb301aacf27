package net.elnovel.sdk.operation;

import kotlin.jvm.functions.Function1;

public class OperationCallbacks {

    public final Function1 callback;
    public final Function1 onError;

    public OperationCallbacks(Function1 callback) {
        this.callback = callback;
        // onError is always null, since this is the only constructor.
        this.onError = null;
    }
}
