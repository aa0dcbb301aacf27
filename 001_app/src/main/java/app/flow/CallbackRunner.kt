package app.flow

class CallbackRunner(
    private val event: CallbackPair
) {

    suspend fun execute() {

        // transform runs before errorHandler, and either is skipped when null.
        event.transform?.invoke()

        event.errorHandler?.invoke()

    }
}
