// Stand-in for the shrunk metadata library's name types (the files import them by their
// shortened names): a name, a fully qualified name and a class id.
package p9

/** A simple name; h() gives its text. */
class f_2(private val text: String) {
    fun h(): String = text
    override fun equals(other: Any?) = other is f_2 && other.text == text
    override fun hashCode() = text.hashCode()
}

/** A fully qualified name; b() gives its text. */
class c_2(private val text: String) {
    fun b(): String = text
    override fun equals(other: Any?) = other is c_2 && other.text == text
    override fun hashCode() = text.hashCode()
}

/** A class id; b() gives its fully qualified name. */
class b_2(private val fqName: c_2) {
    fun b(): c_2 = fqName
}
