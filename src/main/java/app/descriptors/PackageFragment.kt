package app.descriptors

import p9.c_2
import p9.f_2

interface PackageFragment : Annotatable, Descriptor {
    /**
     * Only members whose name passes nameFilter are returned; pass { true } to get all of them.
     */
    fun getMembers(nameFilter: (f_2) -> Boolean): Collection<ClassDescriptor>

    fun getSubpackages(): Collection<PackageFragment>

    fun getFqName(): c_2
}
