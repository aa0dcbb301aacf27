package app.flow

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SenderLauncher(
    private val bus: EventBus,
    private val event: CallbackPair
) {

    fun launch(): Job {
        // The returned Job completes once the collector has received the event.
        return bus.scope.launch {
            bus.channel.send(event)
        }
    }
}
