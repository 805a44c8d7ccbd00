/*
 * Fails a pending wait with MCError.Timeout once timeoutMs has passed.
 */
package com.evdetra.otaworkbench

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.delay

internal suspend fun MeshCoreCompanion.waitForTimeout(
    timeoutMs: Long, waiter: MeshCoreCompanion.Waiter,
    cont: CancellableContinuation<ByteArray>, label: String,
) {
    delay(timeoutMs)
    // remove returns false if the waiter is already gone, so such a waiter is left alone.
    if (waiters.remove(waiter) && cont.isActive) {
        cont.resumeWithException(MCError.Timeout(label))
    }
}
