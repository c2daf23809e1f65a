package app.descriptors

/**
 * The root of every descriptor.
 */
interface Descriptor
