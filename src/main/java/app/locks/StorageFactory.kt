/*
 * Declares factories for caches, lazy values, memoized functions and async computations, each
 * returned through this package's interfaces. Lazy values come back as LockProvider, and the
 * getValue operator in this package lets a property use such a value with by.
 */
package app.locks

interface StorageFactory {
    fun <K : Any, V : Any> createCache(): Cache<K, V>

    fun <T : Any> createLazy(compute: () -> T): LockProvider<T>

    fun <T : Any> createLazyWithValue(compute: () -> T, value: T): LockProvider<T>

    fun <K : Any, V : Any> createMemoizedCache(): MemoizedCache<K, V>

    fun <K : Any, V : Any> createMemoizedFunction(compute: (K) -> V): LockPredicate<K, V>

    fun <K : Any, V : Any> createMemoizedFunctionWithNullableValues(compute: (K) -> V): NullableMemoizedFunction<K, V>

    fun <T : Any> createRecursionTolerantLazy(compute: () -> T, fallback: (Boolean) -> T, onComputed: (T) -> Unit): LockProvider<T>

    fun <T : Any> compute(compute: () -> T): T

    fun <T : Any> createAsync(compute: () -> T): LazyFunction<T>
}
