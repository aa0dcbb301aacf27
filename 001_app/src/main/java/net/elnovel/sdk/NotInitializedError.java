/*
 * Error with a fixed message, and no cause, telling callers to run Elnovel.init first; one
 * INSTANCE is shared.
 */
package net.elnovel.sdk;

public final class NotInitializedError extends Error {
   public static final NotInitializedError INSTANCE = new NotInitializedError();

   public NotInitializedError() {
      super("SDK is not initialized, please call Elnovel.init(context, account) before use it", null);
   }
}
