/*
 * Marks a descriptor that holds annotations and inherits the default linear findAnnotation lookup.
 */
package app.descriptors

interface Classifier : AnnotationContainer
