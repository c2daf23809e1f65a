/*
 * Describes a package with its qualified name and its subpackages. Class members are returned
 * through a name predicate.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name

interface PackageFragment : Annotatable, Descriptor {
    fun getMembers(nameFilter: (Name) -> Boolean): Collection<ClassDescriptor>

    fun getSubpackages(): Collection<PackageFragment>

    fun getFqName(): FqName
}
