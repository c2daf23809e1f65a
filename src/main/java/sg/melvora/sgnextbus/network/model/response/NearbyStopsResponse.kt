/*
 * Gson model for nearby stops: each NearbyStop carries road, id, name, coordinates and the array
 * svcs. getStop turns one into the app's Stop. Equality and hashing compare arrays by content at
 * both levels, so two responses match when every stop matches field by field.
 */
package sg.melvora.sgnextbus.network.model.response

import com.google.gson.annotations.SerializedName
import java.util.Arrays
import sg.melvora.sgnextbus.model.Stop

data class NearbyStopsResponse(var stops: Array<NearbyStop>? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != NearbyStopsResponse::class.java) return false
        other as NearbyStopsResponse
        return Arrays.equals(stops, other.stops)
    }

    override fun hashCode(): Int {
        return Arrays.hashCode(stops) * 31
    }

    data class NearbyStop(
        @SerializedName("road_name") var roadName: String? = null,
        @SerializedName("stop_id") var stopId: String? = null,
        @SerializedName("stop_name") var stopName: String? = null,
        var lat: Double = 0.0,
        var lon: Double = 0.0,
        var svcs: Array<String>? = null
    ) {

        /**
         * Throws NullPointerException when stopName or stopId is null. roadName may stay null.
         */
        fun getStop(): Stop = Stop(stopName!!, stopId!!, roadName, lat, lon)

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other?.javaClass != NearbyStop::class.java) return false
            other as NearbyStop
            if (roadName != other.roadName) return false
            if (stopId != other.stopId) return false
            if (stopName != other.stopName) return false
            if (lat != other.lat) return false
            if (lon != other.lon) return false
            if (!Arrays.equals(svcs, other.svcs)) return false
            return true
        }

        /**
         * A null string hashes as 1, not 0. For example, a NearbyStop with all three strings null
         * starts from 1, then becomes 31 + 1 = 32 and then 31 * 32 + 1 = 993 before the
         * coordinates are mixed in.
         */
        override fun hashCode(): Int {
            var result = roadName?.hashCode() ?: 1
            result = 31 * result + (stopId?.hashCode() ?: 1)
            result = 31 * result + (stopName?.hashCode() ?: 1)
            result = 31 * result + lat.hashCode()
            result = 31 * result + lon.hashCode()
            result = 31 * result + Arrays.hashCode(svcs)
            return result
        }
    }
}
