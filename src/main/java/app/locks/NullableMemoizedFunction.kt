/*
 * A function from K to a nullable V, usable wherever (K) -> V? is expected.
 */
package app.locks

interface NullableMemoizedFunction<K, V> : (K) -> V?
