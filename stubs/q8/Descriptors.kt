// Stand-in for the shrunk metadata library's descriptor enums (imported by shortened names).
package q8

/** Class kind. */
enum class f_2 { CLASS, INTERFACE, ENUM_CLASS, ENUM_ENTRY, ANNOTATION_CLASS, OBJECT }

/** Modality. */
enum class b0_2 { FINAL, SEALED, OPEN, ABSTRACT }

/** Visibility. */
enum class i1_2 { PUBLIC, PROTECTED, INTERNAL, PRIVATE }
