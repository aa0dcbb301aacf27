/*
 * Owns a scope on the Default dispatcher whose one coroutine, started on construction, reads a
 * rendezvous channel of CallbackPair events as a flow and passes them to a ContextCollector.
 */
package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class EventBus {
    val scope = CoroutineScope(Dispatchers.Default)
    val channel = Channel<CallbackPair>()
    init {
        scope.launch {
            channel
                .receiveAsFlow()
                .collect(ContextCollector(this@EventBus))
        }
    }
}
