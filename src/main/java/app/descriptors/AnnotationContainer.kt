/*
 * Supplies a default findAnnotation that scans the annotations collection in order and returns the
 * first match by qualified name.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.name.FqName

interface AnnotationContainer : Annotatable {
    override fun findAnnotation(fqName: FqName): Annotated? {
        for (annotated in annotations) {
            // An entry with a null classId never matches, because null is compared with the
            // non-null fqName argument and the result is false.
            if ((annotated.classId?.asSingleFqName()) == fqName) {
                return annotated
            }
        }
        return null
    }
}
