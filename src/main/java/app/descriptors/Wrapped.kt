/*
 * Describes a classifier that exposes the classifier it wraps through getUnderlying.
 */
package app.descriptors

interface Wrapped : Classifier {
    fun getUnderlying(): Classifier
}
