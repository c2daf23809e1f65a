package app.locks

/**
 * A value computed on first call.
 */
interface LazyFunction<T> : () -> T
