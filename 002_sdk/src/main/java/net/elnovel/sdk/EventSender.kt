/*
 * Forwards each Event to the given CounterClient's sendEvent from a suspend function.
 */
package net.elnovel.sdk

import net.elnovel.sdk.model.Event

class EventSender(val client: CounterClient) {

    suspend fun send(event: Event) = client.sendEvent(event)
}
