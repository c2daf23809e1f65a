/*
 * Wraps the arrival results of a response. Equality and hashCode go element by element over the
 * array, so responses holding equal ArrivalTimeResult data classes compare equal.
 */
package sg.melvora.sgnextbus.network.model.response

import java.util.Arrays
import sg.melvora.sgnextbus.network.model.intermediate.ArrivalTimeResult

data class ArrivalTimeResponse(
    var results: Array<ArrivalTimeResult>? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != ArrivalTimeResponse::class.java) return false
        other as ArrivalTimeResponse
        return Arrays.equals(other.results, results)
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(results) * 31
    }
}
