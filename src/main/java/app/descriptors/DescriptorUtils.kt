/*
 * Decides whether a classifier is a non-inner Delegating with a non-null delegate.
 */
package app.descriptors

object DescriptorUtils {
    fun isDelegatingWrapper(classifier: Classifier): Boolean {
        val delegating = classifier as? Delegating
        // The checks short-circuit, so getDelegate and isInner are called only on a Delegating
        // instance.
        return (delegating != null) && ((delegating.getDelegate()) != null) && !(delegating.isInner())
    }
}
