/*
 * A lock whose lock() waits in 50 ms tryLock slices and runs the cancellation check between
 * slices, so the check can end the wait by throwing. Interruption while waiting goes to the
 * supplied handler.
 */
package app.locks

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class CancellableLock(lock: Lock, private val checkCancelled: Runnable, private val interruptedExceptionHandler: (java.lang.InterruptedException) -> Unit) : DelegatingLock(lock) {

    /**
     * This constructor wraps a new ReentrantLock.
     */
    constructor(
        checkCancelled: Runnable,
        interruptedExceptionHandler: (InterruptedException) -> Unit
    ) : this(
        lock = ReentrantLock(),
        checkCancelled = checkCancelled,
        interruptedExceptionHandler = interruptedExceptionHandler
    )

    override fun lock() {
        try {
            // poll the lock so cancellation is checked while waiting
            while (!getDelegate().tryLock(50L, TimeUnit.MILLISECONDS)) {
                // Example: if the lock is held for 120 ms, the check runs after the 50 ms and 100
                // ms timeouts, and the third attempt succeeds.
                checkCancelled.run()
            }
        } catch (e: InterruptedException) {
            // If the handler returns normally, lock() returns without the lock being held, so the
            // caller must not unlock in that case.
            interruptedExceptionHandler(e)
        }
    }
}
