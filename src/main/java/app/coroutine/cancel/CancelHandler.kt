/*
 * Declares an abstract cancellation handler that is both a lock-free list node and a function
 * taking a nullable Throwable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine.cancel

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.LockFreeLinkedListNode

@OptIn(InternalCoroutinesApi::class)
internal abstract class CancelHandler : LockFreeLinkedListNode(), (Throwable?) -> Unit {
    abstract fun handleCancel(cause: Throwable?)
}
