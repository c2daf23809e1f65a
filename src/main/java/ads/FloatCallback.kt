package ads

/**
 * Receives a single Float value; what happens with it is up to the implementation.
 */
interface FloatCallback {
    fun accept(t: Float)
}
