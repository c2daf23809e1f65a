package app.descriptors

import p9.c_2
import p9.f_2

interface ClassDescriptor : Container, VisibilityHolder, Declaration {

    val secondaryConstructors: Collection<Accessor>

    val sealedSubclasses: Collection<SimpleFunction>

    val functions: Collection<FunctionDescriptor>

    /**
     * When this is null, SpecialMethods never treats the class as java.lang.Object.
     */
    val fqName: c_2?

    val primaryConstructors: Collection<ConstructorDescriptor>

    val memberFunctions: Collection<FunctionDescriptor>

    val outerClass: ClassDescriptor?

    val nestedClasses: Collection<NestedClass>

    fun isData(): Boolean

    fun isFun(): Boolean

    /**
     * SpecialMethods recognises toString, hashCode and equals only when this returns true.
     */
    fun isSealedClass(): Boolean

    fun getKind(): ClassKind

    fun getNestedNames(): Collection<f_2>

    fun isInterface(): Boolean

    fun isInlineClass(): Boolean

    fun isValueClass(): Boolean
}
