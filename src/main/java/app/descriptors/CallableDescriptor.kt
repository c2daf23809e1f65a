/*
 * Combines the visibility, name and annotation traits for callables and gives access to the class
 * descriptor that owns them.
 */
package app.descriptors

interface CallableDescriptor : VisibilityHolder, Named, Annotatable {
    fun getClassDescriptor(): ClassDescriptor
}
