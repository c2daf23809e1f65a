package app.descriptors

/**
 * A class declared inside another.
 */
interface NestedClass : ClassDescriptor
