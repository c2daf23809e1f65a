/*
 * A function from P to R that also provides a separate Boolean test on a P.
 */
package app.locks

interface LockPredicate<P, R> : (P) -> R {
    fun test(p: P): Boolean
}
