/*
 * Describes a function parameter with its name, its classifier type and whether it has a default.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.name.Name

interface ValueParameter : Annotatable {
    fun hasDefault(): Boolean

    fun getType(): Classifier

    val name: Name
}
