/*
 * Converts enum values read from Kotlin metadata protobufs into the matching descriptor enums for
 * class kind, modality and variance. classKind and modality accept null and fall back to a
 * default. Both variance functions take non-null values and map each case explicitly. Every
 * function is a single when-expression, and the object holds no state.
 */
package app.descriptors

import kotlin.reflect.jvm.internal.impl.descriptors.ClassKind
import kotlin.reflect.jvm.internal.impl.descriptors.Modality
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.types.Variance

object ProtoEnumFlags {
    fun classKind(kind: ProtoBuf.Class.Kind?): ClassKind {
        return when (kind) {
            ProtoBuf.Class.Kind.CLASS -> ClassKind.CLASS
            ProtoBuf.Class.Kind.INTERFACE -> ClassKind.INTERFACE
            ProtoBuf.Class.Kind.ENUM_CLASS -> ClassKind.ENUM_CLASS
            ProtoBuf.Class.Kind.ENUM_ENTRY -> ClassKind.ENUM_ENTRY
            ProtoBuf.Class.Kind.ANNOTATION_CLASS -> ClassKind.ANNOTATION_CLASS
            // Both plain and companion objects collapse to OBJECT; null and any kind not listed
            // fall back to CLASS.
            ProtoBuf.Class.Kind.OBJECT, ProtoBuf.Class.Kind.COMPANION_OBJECT -> ClassKind.OBJECT
            else -> ClassKind.CLASS
        }
    }

    /**
     * Null or unlisted modality is treated as FINAL.
     */
    fun modality(modality: ProtoBuf.Modality?): Modality {
        return when (modality) {
            ProtoBuf.Modality.FINAL -> Modality.FINAL
            ProtoBuf.Modality.OPEN -> Modality.OPEN
            ProtoBuf.Modality.ABSTRACT -> Modality.ABSTRACT
            ProtoBuf.Modality.SEALED -> Modality.SEALED
            else -> Modality.FINAL
        }
    }

    fun variance(projection: ProtoBuf.Type.Argument.Projection): Variance {
        // The when covers the whole enum, so it needs no else branch, and a new proto value would
        // stop this from compiling.
        return when (projection) {
            ProtoBuf.Type.Argument.Projection.IN -> Variance.IN_VARIANCE
            ProtoBuf.Type.Argument.Projection.OUT -> Variance.OUT_VARIANCE
            ProtoBuf.Type.Argument.Projection.INV -> Variance.INVARIANT
            // A star projection carries no variance, so it is rejected rather than mapped.
            ProtoBuf.Type.Argument.Projection.STAR -> throw IllegalArgumentException("Only IN, OUT and INV are supported. Actual argument: $projection")
        }
    }

    /**
     * Type-parameter variance has no star case, so every value maps and nothing is thrown.
     */
    fun variance(variance: ProtoBuf.TypeParameter.Variance): Variance {
        return when (variance) {
            ProtoBuf.TypeParameter.Variance.IN -> Variance.IN_VARIANCE
            ProtoBuf.TypeParameter.Variance.OUT -> Variance.OUT_VARIANCE
            ProtoBuf.TypeParameter.Variance.INV -> Variance.INVARIANT
        }
    }
}
