/*
 * Describes a descriptor that carries annotations and a hidden flag, and can look up one
 * annotation by qualified name.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.name.FqName

interface Annotatable : Descriptor {
    val annotations: Collection<Annotated>

    fun isHidden(): Boolean

    fun findAnnotation(fqName: FqName): Annotated?
}
