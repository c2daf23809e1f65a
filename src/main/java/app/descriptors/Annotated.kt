/*
 * Describes an annotation-like descriptor with an optional containing class, its overridden
 * members and an optional class id.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.name.ClassId

interface Annotated : Descriptor {

    val containingClass: ClassDescriptor?

    val overriddenMembers: Collection<CallableMember>

    val classId: ClassId?

    fun isExpect(): Boolean {
        // isExpect and isActual both default to false, so an implementer must override them to
        // report either status.
        return false
    }

    fun isActual(): Boolean {
        return false
    }
}
