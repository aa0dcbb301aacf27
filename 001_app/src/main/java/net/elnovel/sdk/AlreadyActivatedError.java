/*
 * Error with a fixed message, also offered as one shared INSTANCE for callers to throw.
 */
package net.elnovel.sdk;

public final class AlreadyActivatedError extends Error {
   public static final AlreadyActivatedError INSTANCE = new AlreadyActivatedError();

   public AlreadyActivatedError() {
      super("SDK already activated", null);
   }
}
