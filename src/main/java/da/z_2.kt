package da

import ha.k1_2
import k9.c_2
import k9.k_2
import k9.q_2
import k9.s_2
import q8.b0_2
import q8.f_2

object z_2 {
    fun a(kind: c_2.c_3?): f_2 {
        return when (kind) {
            c_2.c_3.CLASS -> f_2.CLASS
            c_2.c_3.INTERFACE -> f_2.INTERFACE
            c_2.c_3.ENUM_CLASS -> f_2.ENUM_CLASS
            c_2.c_3.ENUM_ENTRY -> f_2.ENUM_ENTRY
            c_2.c_3.ANNOTATION_CLASS -> f_2.ANNOTATION_CLASS
            // Both plain and companion objects collapse to OBJECT; null and any kind not listed
            // fall back to CLASS.
            c_2.c_3.OBJECT, c_2.c_3.COMPANION_OBJECT -> f_2.OBJECT
            else -> f_2.CLASS
        }
    }

    /**
     * Null or unlisted modality is treated as FINAL.
     */
    fun b(modality: k_2?): b0_2 {
        return when (modality) {
            k_2.FINAL -> b0_2.FINAL
            k_2.OPEN -> b0_2.OPEN
            k_2.ABSTRACT -> b0_2.ABSTRACT
            k_2.SEALED -> b0_2.SEALED
            else -> b0_2.FINAL
        }
    }

    fun c(projection: q_2.b_2.c_2): k1_2 {
        return when (projection) {
            q_2.b_2.c_2.IN -> k1_2.IN_VARIANCE
            q_2.b_2.c_2.OUT -> k1_2.OUT_VARIANCE
            q_2.b_2.c_2.INV -> k1_2.INVARIANT
            // A star projection carries no variance, so it is rejected rather than mapped.
            q_2.b_2.c_2.STAR -> throw IllegalArgumentException("Only IN, OUT and INV are supported. Actual argument: $projection")
        }
    }

    fun d(variance: s_2.c_2): k1_2 {
        return when (variance) {
            s_2.c_2.IN -> k1_2.IN_VARIANCE
            s_2.c_2.OUT -> k1_2.OUT_VARIANCE
            s_2.c_2.INV -> k1_2.INVARIANT
        }
    }
}
