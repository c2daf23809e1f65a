package app.descriptors

import p9.c_2

interface Annotatable : Descriptor {
    val annotations: Collection<Annotated>

    fun isHidden(): Boolean

    /**
     * Returns null when no annotation matches; AnnotationContainer supplies a default scan.
     */
    fun findAnnotation(fqName: c_2): Annotated?
}
