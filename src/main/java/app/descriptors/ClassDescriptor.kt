/*
 * Describes a class through its constructors, functions, nested classes, qualified name and kind
 * flags. fqName and outerClass may be null, so callers must handle both cases.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name

interface ClassDescriptor : Container, VisibilityHolder, Declaration {

    /**
     * These are typed as Accessor, while primaryConstructors holds ConstructorDescriptor values.
     */
    val secondaryConstructors: Collection<Accessor>

    /**
     * The elements are SimpleFunction values, not ClassDescriptor values.
     */
    val sealedSubclasses: Collection<SimpleFunction>

    val functions: Collection<FunctionDescriptor>

    val fqName: FqName?

    val primaryConstructors: Collection<ConstructorDescriptor>

    val memberFunctions: Collection<FunctionDescriptor>

    val outerClass: ClassDescriptor?

    val nestedClasses: Collection<NestedClass>

    fun isData(): Boolean

    fun isFun(): Boolean

    /**
     * SpecialMethods.isSpecialMethod returns false for any callable whose owning class reports
     * false here.
     */
    fun isSealedClass(): Boolean

    fun getKind(): ClassKind

    fun getNestedNames(): Collection<Name>

    fun isInterface(): Boolean

    fun isInlineClass(): Boolean

    fun isValueClass(): Boolean
}
