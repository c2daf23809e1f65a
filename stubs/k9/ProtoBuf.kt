// Stand-in for the shrunk metadata library's serialized (protobuf) enums, imported by their
// shortened names: class kind, modality, type-argument projection and type-parameter variance.
package k9

class c_2 {
    enum class c_3 { CLASS, INTERFACE, ENUM_CLASS, ENUM_ENTRY, ANNOTATION_CLASS, OBJECT, COMPANION_OBJECT }
}

enum class k_2 { FINAL, OPEN, ABSTRACT, SEALED }

class q_2 {
    class b_2 {
        enum class c_2 { IN, OUT, INV, STAR }
    }
}

class s_2 {
    enum class c_2 { IN, OUT, INV }
}
