// Stand-in for the shrunk metadata library's type variance (imported by its shortened name).
package ha

enum class k1_2 { INVARIANT, IN_VARIANCE, OUT_VARIANCE }
