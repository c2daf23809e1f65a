package app.descriptors

/**
 * A descriptor declared in source.
 */
interface Declaration : Descriptor
