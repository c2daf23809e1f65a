/*
 * Describes a plain function with a return type, value parameters and an optional corresponding
 * property.
 */
package app.descriptors

interface SimpleFunction : CallableDescriptor, Declaration {
    val correspondingProperty: CallableMember?

    fun isOperator(): Boolean {
        return correspondingProperty != null
    }

    fun getReturnType(): Classifier

    fun getValueParameters(): List<ValueParameter>
}
