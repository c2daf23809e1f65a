/*
 * Describes a callable that also reports whether it is var or const and gives a classifier type.
 */
package app.descriptors

interface Accessor : CallableDescriptor {
    fun isVar(): Boolean

    fun isConst(): Boolean

    fun getAccessorType(): Classifier
}
