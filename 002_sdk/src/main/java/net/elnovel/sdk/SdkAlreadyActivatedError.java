/*
 * Unchecked Error with the fixed message "SDK already activated" and no cause; INSTANCE is one
 * shared object.
 */
package net.elnovel.sdk;

import org.jetbrains.annotations.NotNull;

public final class SdkAlreadyActivatedError extends Error {

    @NotNull
    public static final SdkAlreadyActivatedError INSTANCE = new SdkAlreadyActivatedError();

    public SdkAlreadyActivatedError() {
        super("SDK already activated", null);
    }
}
