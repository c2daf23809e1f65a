/*
 * Describes a constructor as a callable declaration that exposes its value parameters in order.
 */
package app.descriptors

interface ConstructorDescriptor : CallableDescriptor, Declaration {
    fun getConstructorParameters(): List<ValueParameter>
}
