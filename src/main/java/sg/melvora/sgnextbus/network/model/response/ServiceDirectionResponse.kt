/*
 * Models one direction of a bus service as deserialized by Gson, with each annotated property read
 * from the JSON key named in its annotation. Kotlin's generated equality compares arrays by
 * reference, so equals and hashCode are written out here. As a result, two responses holding the
 * same roads in the same order compare equal and hash alike.
 */
package sg.melvora.sgnextbus.network.model.response

import com.google.gson.annotations.SerializedName
import sg.melvora.sgnextbus.model.ServiceFrequency
import sg.melvora.sgnextbus.model.ServiceSchedule
import sg.melvora.sgnextbus.model.Stop

data class ServiceDirectionResponse (
    @SerializedName("direction")
    var directionId: Int = 0,

    @SerializedName("svc")
    var service: String? = null,

    @SerializedName("frequency")
    var serviceFrequency: ServiceFrequency? = null,

    @SerializedName("schedules")
    var serviceSchedule: ServiceSchedule? = null,

    @SerializedName("roads")
    var roadWithStops: Array<RoadWithStops>? = null,

    @SerializedName("origin_road")
    var originRoad: String? = null,

    @SerializedName("origin_stop")
    var originStop: String? = null,

    @SerializedName("dest_road")
    var destRoad: String? = null,

    @SerializedName("dest_stop")
    var destStop: String? = null
) {
    // Compares the roads array by content rather than by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ServiceDirectionResponse

        if (directionId != other.directionId) return false
        if (service != other.service) return false
        if (serviceFrequency != other.serviceFrequency) return false
        if (serviceSchedule != other.serviceSchedule) return false
        // Two null arrays count as equal here, but a null array and an empty one do not.
        if (!roadWithStops.contentEquals(other.roadWithStops)) return false
        if (originRoad != other.originRoad) return false
        if (originStop != other.originStop) return false
        if (destRoad != other.destRoad) return false
        if (destStop != other.destStop) return false

        return true
    }

    // Null properties contribute 1 to the hash
    override fun hashCode(): Int {
        // Each step multiplies by 31 and adds the next field; with directionId 2 and a null
        // service, the first two steps give 31 * 2 + 1 = 63.
        var result = directionId
        result = 31 * result + (service?.hashCode() ?: 1)
        result = 31 * result + (serviceFrequency?.hashCode() ?: 1)
        result = 31 * result + (serviceSchedule?.hashCode() ?: 1)
        // A null roads array adds 0 rather than the 1 used for other null fields; otherwise each
        // element's hash is folded in order.
        result = 31 * result + roadWithStops.contentHashCode()
        result = 31 * result + (originRoad?.hashCode() ?: 1)
        result = 31 * result + (originStop?.hashCode() ?: 1)
        result = 31 * result + (destRoad?.hashCode() ?: 1)
        result = 31 * result + (destStop?.hashCode() ?: 1)
        return result
    }

    /**
     * The stops property has no annotation, so Gson reads it from the key of the same name.
     */
    data class RoadWithStops (
        @SerializedName("road_name")
        var roadName: String? = null,
        var stops: Array<Stop>? = null
    )
}
