/*
 * Wraps every direction returned for one service. Equality and hashCode use the contents of the
 * directions array rather than its reference.
 */
package sg.melvora.sgnextbus.network.model.response

import java.util.Arrays
import sg.melvora.sgnextbus.model.Direction

data class ServiceAllDirectionsResponse(
    var directions: Array<Direction>? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != ServiceAllDirectionsResponse::class.java) return false
        other as ServiceAllDirectionsResponse
        return Arrays.equals(other.directions, directions)
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(directions) * 31
    }
}
