/*
 * Runs coroutine blocks at once on the calling thread instead of dispatching them. The
 * startCoroutineUndispatched method installs the coroutine's thread context around the block, then
 * completes the completion itself unless the block suspended. The startUndispatchedOrReturn method
 * uses the scope as the block's continuation and turns the outcome into the scope's final state.
 * It returns that value or COROUTINE_SUSPENDED, or throws the failure.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import app.function.TwoArgFunction
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN as COMPLETING_WAITING
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

@InternalCoroutinesApi
internal object UndispatchedStarter {
    fun <R, T> startCoroutineUndispatched(block: TwoArgFunction<R, Continuation<T>, Any?>, receiver: R, completion: Continuation<T>) {
        // Debug probes may wrap the completion; all later resumptions go to the returned
        // continuation.
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context

            // Thread-context elements of the coroutine are applied to this thread for the call,
            // and the finally block restores the old values even when the block throws.
            val oldValue=updateThreadContext(context,null)

            try{
                block.invoke2(receiver,actualCompletion)

            }finally {
                restoreThreadContext(context,oldValue)
            }
        } catch (e: Throwable) {
            // A thrown exception completes the coroutine as a failure and ends the call here.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }

        // When the block suspended, it resumes the completion itself later, so resuming here would
        // complete it twice.
        if (result != COROUTINE_SUSPENDED) {
            actualCompletion.resumeWith(Result.success(result as T))
        }
    }

    /**
     * Failures are wrapped as CompletedExceptionally, so they take the same completion path as
     * normal results.
     */
    fun <T, R> startUndispatchedOrReturn(scope: ScopeCoroutine<T>, receiver: R, block: TwoArgFunction<R, Continuation<T>, Any?>): Any? {
        return try {
            block.invoke2(receiver,scope)
        } catch (e: Throwable) {
            // Just use general failure machinery
            CompletedExceptionally(e)
        }.let { result ->
            when {
                result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
                else -> scope.makeCompletingOnce(result).let { state ->
                    when {
                        // Children are still running, so the caller suspends and the scope resumes
                        // it once they finish.
                        state === COMPLETING_WAITING -> COROUTINE_SUSPENDED
                        // A failed final state is rethrown to the caller at once.
                        state is CompletedExceptionally -> throw state.cause
                        else -> state.unboxState()
                    }
                }
            }
        }
    }
}
