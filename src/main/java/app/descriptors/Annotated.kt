package app.descriptors

import p9.b_2

interface Annotated : Descriptor {

    val containingClass: ClassDescriptor?

    val overriddenMembers: Collection<CallableMember>

    val classId: b_2?

    fun isExpect(): Boolean {
        return false
    }

    fun isActual(): Boolean {
        return false
    }
}
