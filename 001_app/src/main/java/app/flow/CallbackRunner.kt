package app.flow

import kotlinx.coroutines.CoroutineScope

class CallbackRunner(
    private val event: CallbackPair
) : suspend (CoroutineScope) -> Unit {

    // A callback that throws is dropped, so the collector goes on with the next event.
    override suspend fun invoke(scope: CoroutineScope) = try { execute() } catch (e: Exception) {}

    suspend fun execute() {

        // transform runs before errorHandler, and either is skipped when null.
        event.transform?.invoke()

        event.errorHandler?.invoke()

    }
}
