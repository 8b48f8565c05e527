package app.coroutine.cancel

import s9.a_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

/**
 * The block is not started at construction; it is only created here and runs when onStart is
 * called.
 */
private class LaunchCoroutine(
    context: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) : AbstractCoroutine(context, false) {

    /**
     * Built unintercepted with this coroutine as both the receiver scope and the completion, so
     * the block's result and failure complete this coroutine.
     */
    private val continuation: Continuation<Unit> = block.createCoroutineUnintercepted(this, this)

    /**
     * Starting is handed to a_2.c with the prepared continuation; the block does not run before
     * this call.
     */
    override fun onStart() = a_2.c(continuation, this)
}
