/*
 * An operation with no blocks, used as the marker that ends cancellation.
 */
package net.elnovel.sdk.operation

class CancellingOperation : Operation()
