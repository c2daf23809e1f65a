package app.descriptors

/**
 * A callable member of a class, such as a property its accessors belong to.
 */
interface CallableMember : CallableDescriptor
