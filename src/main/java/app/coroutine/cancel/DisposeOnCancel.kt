package app.coroutine.cancel

/**
 * Disposes [handle] when it is cancelled.
 */
private class DisposeOnCancel(
    private val handle: DisposableHandle
) : CancelHandlerBase() {
    /**
     * Runs dispose() on every call; nothing here stops a repeated cancellation from disposing the
     * handle again.
     */
    override fun onCancel(cause: Throwable?) {
        handle.dispose()
    }

    /**
     * Invoking this handler as a function goes through the same path as onCancel.
     */
    override fun invoke(cause: Throwable?) = onCancel(cause)

    override fun toString(): String = "DisposeOnCancel[$handle]"
}
