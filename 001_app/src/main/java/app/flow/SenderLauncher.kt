package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SenderLauncher(
    private val bus: EventBus,
    private val event: CallbackPair
) : suspend (CoroutineScope) -> Job {

    override suspend fun invoke(scope: CoroutineScope): Job = launch()

    fun launch(): Job {
        // The returned Job completes once the collector has received the event.
        return bus.scope.launch {
            bus.channel.send(event)
        }
    }
}
