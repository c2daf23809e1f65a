/*
 * Gson model for a route: JSON "route" holds coordinate strings and "stops" holds bus stop ids.
 * The arrays are compared and hashed by content, not by reference.
 */
package sg.melvora.sgnextbus.network.model.intermediate

import com.google.gson.annotations.SerializedName
import java.util.Arrays

data class RouteDetails(
        @SerializedName("route") var coordinates: Array<String>? = null,
        @SerializedName("stops") var busStopIds: Array<String>? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != RouteDetails::class.java) return false
        other as RouteDetails
        return Arrays.equals(coordinates, other.coordinates) && Arrays.equals(busStopIds, other.busStopIds)
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(coordinates) * 31 + Arrays.hashCode(busStopIds)
    }
}
