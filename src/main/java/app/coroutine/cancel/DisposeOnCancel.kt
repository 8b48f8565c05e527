package app.coroutine.cancel

import kotlinx.coroutines.DisposableHandle

/**
 * Disposes [handle] when it is cancelled.
 */
private class DisposeOnCancel(
    private val handle: DisposableHandle
) : CancelHandler() {
    /**
     * Runs dispose() on every call; nothing here stops a repeated cancellation from disposing the
     * handle again.
     */
    override fun handleCancel(cause: Throwable?) {
        handle.dispose()
    }

    /**
     * Invoking this handler as a function goes through the same path as handleCancel.
     */
    override fun invoke(cause: Throwable?) = handleCancel(cause)

    override fun toString(): String = "DisposeOnCancel[$handle]"
}
