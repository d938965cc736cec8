/*
 * Holds the continuation of the request that is waiting for an activity result, so the launcher's
 * callback can resume it. Each continuation is resumed at most once.
 */
package ru.galrivio.location.internal.utils

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class ContinuationRef<T> {
    @Volatile
    private var continuation: CancellableContinuation<T>? = null

    fun set(continuation: CancellableContinuation<T>) {
        this.continuation = continuation
    }

    /**
     * A result with no waiting request, or one for a cancelled request, is dropped.
     */
    fun resume(value: T) {
        val pending = continuation ?: return
        continuation = null
        if (pending.isActive) pending.resume(value)
    }
}
