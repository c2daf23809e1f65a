/*
 * Describes a function classifier with type parameters, an optional dispatch container, a JVM
 * name, a signature and a suspend flag.
 */
package app.descriptors

interface FunctionDescriptor : Classifier {
    fun getTypeParameters(): List<Classifier>

    fun getDispatchClass(): Container?

    fun getJvmName(): String

    fun getSignature(): String

    fun isSuspend(): Boolean
}
