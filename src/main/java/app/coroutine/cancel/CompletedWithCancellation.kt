/*
 * Pairs a result with the callback to run on cancellation.
 */
package app.coroutine.cancel

internal data class CompletedWithCancellation(
    @JvmField val result: Any?,
    @JvmField val onCancellation: (Throwable) -> Unit
)
