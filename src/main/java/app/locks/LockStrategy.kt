/*
 * Abstracts lock and unlock. Its companion factory chooses which lock implementation to return.
 */
package app.locks

interface LockStrategy {
    fun lock()
    fun unlock()

    companion object LockFactory {

        // Returns a CancellableLock only when both the check and the handler are non-null. If
        // either is null, it returns a plain DelegatingLock over a new ReentrantLock.
        fun createLock(checkCancelled: Runnable?, interruptedExceptionHandler: ((InterruptedException) -> Unit)?): DelegatingLock {
            return if (checkCancelled != null && interruptedExceptionHandler != null) {
                CancellableLock(
                    checkCancelled = checkCancelled,
                    interruptedExceptionHandler = interruptedExceptionHandler
                )
            } else DelegatingLock()
        }
    }
}
