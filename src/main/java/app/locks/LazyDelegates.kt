/*
 * Lets LockProvider and LazyFunction values back a property declared with by. invoke is called
 * again on every read.
 */
package app.locks

import kotlin.reflect.KProperty

operator fun <T : Any> LockProvider<out T>.getValue(thisRef: Any?, property: KProperty<*>): T {
    return invoke()
}

operator fun <T : Any> LazyFunction<out T>.getValue(thisRef: Any?, property: KProperty<*>): T {
    return invoke()
}
