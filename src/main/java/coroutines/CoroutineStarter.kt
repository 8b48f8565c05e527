/*
 * Starts coroutines from TwoArgFunction blocks using kotlinx.coroutines internals, which the
 * file-level suppression makes reachable. The startCoroutineCancellable method treats the block as
 * a suspend function with a receiver. It creates the coroutine without interception, wraps it with
 * the context's dispatcher and resumes it cancellably with Unit. The startUnitCoroutine method
 * resumes an existing continuation the same way. In both, anything thrown while starting goes to
 * resumeWithException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import app.function.Callback1
import app.function.TwoArgFunction
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

@OptIn(InternalCoroutinesApi::class)
object CoroutineStarter {
    // Reports the failure to the continuation, then rethrows it
    private fun resumeWithException(cont: Continuation<*>, e: Throwable) {
        cont.resumeWith(Result.failure(e))
        throw e
    }


    fun <R, T> startCoroutineCancellable(block: TwoArgFunction<R, Continuation<T>, Any?>, receiver: R, completion: Continuation<T>, onCancellation: Callback1<Throwable, Unit>? = null): Unit =

            try {
                (block::invoke2 as suspend R.() -> T).createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit))
            } catch (e: Throwable) {
                // The failure goes to the completion, which the block's coroutine would otherwise
                // have finished.
                resumeWithException(completion, e)
            }

    fun startUnitCoroutine(completion: Continuation<Unit>, cont:Continuation<*>) {
        try {
            completion.intercepted().resumeCancellableWith(Result.success(Unit))
        } catch (e: Throwable) {
            // Failures are reported to the second continuation, not to the one being resumed.
            resumeWithException(cont, e)
        }
    }
}
