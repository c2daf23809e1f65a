/*
 * Forwards lock and unlock directly to a wrapped Lock, which is a new ReentrantLock by default.
 * Subclasses reach the wrapped lock through getDelegate.
 */
package app.locks

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

open class DelegatingLock(private val delegate: Lock = ReentrantLock()) : LockStrategy {
    protected fun getDelegate() = delegate

    override fun lock() {
        delegate.lock()
    }

    override fun unlock() {
        delegate.unlock()
    }
}
