/*
 * Holds Gson-deserialized details of one stop: its coordinates, road and stop names, and the
 * service numbers calling there, with lat, lon and svcs read from keys of the same name. equals
 * and hashCode compare the services array element by element, in order.
 */
package sg.melvora.sgnextbus.network.model.response

import com.google.gson.annotations.SerializedName

data class ServicesAtStopResponse (
    var lat: Double = 0.0,
    var lon: Double = 0.0,

    @SerializedName("road_name")
    var roadName: String? = null,

    @SerializedName("stop_name")
    var stopName: String? = null,

    var svcs: Array<String>? = null
) {
    // Compares the services array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ServicesAtStopResponse

        // Coordinates use exact equality, so values differing only in their last bit make two
        // responses unequal.
        if (lat != other.lat) return false
        if (lon != other.lon) return false
        if (roadName != other.roadName) return false
        if (stopName != other.stopName) return false
        if (!svcs.contentEquals(other.svcs)) return false

        return true
    }

    // Null names contribute 1 to the hash
    override fun hashCode(): Int {
        var result = lat.hashCode()
        result = 31 * result + lon.hashCode()
        result = 31 * result + (roadName?.hashCode() ?: 1)
        result = 31 * result + (stopName?.hashCode() ?: 1)
        // A null services array adds 0, while an empty one adds 1.
        result = 31 * result + svcs.contentHashCode()
        return result
    }
}
