// Stand-in for the shrunk metadata library's type kind (imported by its shortened name).
package n8

enum class i_2 { CLASS, TYPE_PARAMETER, TYPE_ALIAS }
