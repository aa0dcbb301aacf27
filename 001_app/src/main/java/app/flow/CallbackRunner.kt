package app.flow

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class CallbackRunner(
    private val event: CallbackPair,
    continuation: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = execute()

    suspend fun execute() {

        // transform runs before errorHandler, and either is skipped when null.
        event.transform?.invoke()

        event.errorHandler?.invoke()

    }
}
