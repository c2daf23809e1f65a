package app.descriptors

import p9.f_2

interface ValueParameter : Annotatable {
    fun hasDefault(): Boolean

    /**
     * SpecialMethods casts this result to FunctionDescriptor to read its dispatch class.
     */
    fun getType(): Classifier

    val name: f_2
}
