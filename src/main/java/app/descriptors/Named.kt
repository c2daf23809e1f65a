/*
 * A descriptor that carries a name, read through the name property.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.name.Name

interface Named : Descriptor {
    val name: Name
}
