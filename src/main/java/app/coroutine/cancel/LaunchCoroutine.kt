/*
 * Runs a suspend block as a coroutine. The coroutine is built inactive, so the block's
 * continuation is prepared at construction and only runs from onStart, when the coroutine is
 * started.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine.cancel

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.intrinsics.startCoroutineCancellable

@OptIn(InternalCoroutinesApi::class)
private class LaunchCoroutine(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) : AbstractCoroutine<Unit>(context, true, false) {

    /**
     * Created unintercepted, with this coroutine as both the block's CoroutineScope receiver and
     * its completion.
     */
    private val continuation: Continuation<Unit> = block.createCoroutineUnintercepted(this, this)

    /**
     * Starting is handed to startCoroutineCancellable with the prepared continuation; the block does not run before
     * this call.
     */
    override fun onStart() = continuation.startCoroutineCancellable(this)
}
