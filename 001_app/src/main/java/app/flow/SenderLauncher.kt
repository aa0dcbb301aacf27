package app.flow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SenderLauncher(
    private val bus: EventBus,
    private val event: CallbackPair
) : suspend (CoroutineScope) -> Job {

    override suspend fun invoke(scope: CoroutineScope): Job = launch()

    fun launch(): Job {
        // The returned Job completes once the collector has received the event.
        // Undispatched, the send joins the channel's senders at once, so events keep their order.
        return bus.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            bus.channel.send(event)
        }
    }
}
