/*
 * A generic type over keys K and values V that declares no members.
 */
package app.locks

interface Cache<K, V>
