/*
 * Describes a classifier that may wrap a delegate classifier and reports whether it is inner.
 */
package app.descriptors

interface Delegating : Classifier {
    fun isInner(): Boolean

    fun getDelegate(): Classifier?
}
