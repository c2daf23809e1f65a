package app.descriptors

import p9.c_2

interface AnnotationContainer : Annotatable {
    override fun findAnnotation(fqName: c_2): Annotated? {
        // The first match wins, and entries whose classId is null never match.
        for (annotated in annotations) {
            if ((annotated.classId?.b()) == fqName) {
                return annotated
            }
        }
        return null
    }
}
