/*
 * Unchecked Error whose fixed message tells callers to run Elnovel.init(context, account) first;
 * INSTANCE is one shared object.
 */
package net.elnovel.sdk;

import org.jetbrains.annotations.NotNull;

public final class SdkNotInitializedError extends Error {

    @NotNull
    public static final SdkNotInitializedError INSTANCE = new SdkNotInitializedError();

    public SdkNotInitializedError() {
        super("SDK is not initialized, please call Elnovel.init(context, account) before use it", null);
    }
}
