/*
 * Recognizes the toString, hashCode and equals members of sealed classes. isSpecialMethod first
 * requires the owning class to be sealed and the callable to be a SimpleFunction. It then matches
 * by name and parameter shape.
 */
package app.descriptors

object SpecialMethods {
    fun isSpecialMethod(callable: CallableDescriptor): Boolean {
        // This check runs first, so a callable in a non-sealed class returns false without its
        // shape being inspected.
        if (!(callable.getClassDescriptor().isSealedClass())) {
            return false
        }
        return callable is SimpleFunction && isSpecialFunction(callable)
    }

    private fun isSpecialFunction(simpleFunction: SimpleFunction): Boolean {
        // Example: toString with no parameters matches. toString taking an Int does not match, and
        // neither does any other name, such as copy.
        return when (simpleFunction.name.asString()) {
            "toString", "hashCode" -> {
                simpleFunction.getValueParameters().isEmpty()
            }
            "equals" -> {
                isEqualsWithObjectParam(simpleFunction)
            }
            else -> {
                false
            }
        }
    }

    // True when the first parameter's type is java.lang.Object
    private fun isEqualsWithObjectParam(simpleFunction: SimpleFunction): Boolean {
        // If there is no first parameter, or its type is not a FunctionDescriptor, the result is
        // null and the function returns false. Only the first parameter is inspected.
        val functionDescriptor = simpleFunction.getValueParameters().firstOrNull()?.getType() as? FunctionDescriptor
        if (functionDescriptor == null) {
            return false
        }
        val container = functionDescriptor.getDispatchClass()
        // If the dispatch container is not a ClassDescriptor or has a null fqName, null is
        // compared with the string and the result is false.
        return (container as? ClassDescriptor)
            ?.fqName
            ?.asString() == "java.lang.Object"
    }
}
