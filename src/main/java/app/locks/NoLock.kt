package app.locks

/**
 * Both calls do nothing, so this gives no mutual exclusion.
 */
object NoLock : LockStrategy {
    override fun lock() {
        // NO OP
    }

    override fun unlock() {
        // NO OP
    }
}
