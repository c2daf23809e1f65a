/*
 * A Cache subtype over K and V that declares no members of its own.
 */
package app.locks

interface MemoizedCache<K, V> : Cache<K, V>
