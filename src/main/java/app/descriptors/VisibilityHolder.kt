/*
 * Describes a descriptor that exposes its visibility and finality, with direct checks for private
 * and internal.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.DescriptorVisibility

interface VisibilityHolder : Descriptor {
    fun isFinal(): Boolean

    fun getVisibility(): DescriptorVisibility

    fun isPrivate(): Boolean

    fun isInternal(): Boolean
}
