/*
 * A no-argument supplier of T that also exposes an isDone flag.
 */
package app.locks

interface LockProvider<T> : () -> T {
    fun isDone(): Boolean
}
