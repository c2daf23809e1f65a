package app.descriptors

import q8.i1_2

/**
 * Visibility is exposed as a raw value and also through the isPrivate and isInternal shortcuts.
 */
interface VisibilityHolder : Descriptor {
    fun isFinal(): Boolean

    fun getVisibility(): i1_2

    fun isPrivate(): Boolean

    fun isInternal(): Boolean
}
