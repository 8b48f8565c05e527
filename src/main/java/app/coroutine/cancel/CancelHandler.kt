package app.coroutine.cancel

import kotlinx.coroutines.internal.n_2

/**
 * Is itself a (Throwable?) -> Unit, so an instance can be passed wherever a cancellation callback
 * is expected.
 */
internal abstract class CancelHandler : n_2(), (Throwable?) -> Unit {
    abstract fun handleCancel(cause: Throwable?)
}
