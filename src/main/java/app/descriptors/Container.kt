package app.descriptors

/**
 * A descriptor that holds members, such as a class.
 */
interface Container : Descriptor
