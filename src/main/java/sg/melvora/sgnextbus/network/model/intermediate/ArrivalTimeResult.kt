/*
 * Holds one bus service's upcoming arrivals at a stop, filled by Gson from the JSON keys given in
 * SerializedName and carried between Android components as a Parcelable. The state field tells
 * whether the result holds real arrivals, is still loading or is unavailable. The companion keeps
 * one shared LOADING and one shared NOT_AVAILABLE instance. The Parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package sg.melvora.sgnextbus.network.model.intermediate

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import sg.melvora.sgnextbus.model.UpcomingBus

data class ArrivalTimeResult(
    var state: State = State.VALID_RESULT,
    var nextbus: UpcomingBus? = null,
    var subsequentbus: UpcomingBus? = null,
    var thirdbus: UpcomingBus? = null,
    @SerializedName("service_no") var serviceNo: String = "",
    @SerializedName("stop_id") var stopId: String = "",
    var operator: String = ""
) : Parcelable {

    /**
     * Stored in a Parcel by ordinal, so reordering these constants changes how parcelled data is
     * read back.
     */
    enum class State {
        VALID_RESULT,
        LOADING,
        NOT_AVAILABLE
    }

    companion object {

        var LOADING = ArrivalTimeResult(state = State.LOADING)
        var NOT_AVAILABLE = ArrivalTimeResult(state = State.NOT_AVAILABLE)

        @JvmField
        val CREATOR: Parcelable.Creator<ArrivalTimeResult> = object : Parcelable.Creator<ArrivalTimeResult> {
            override fun createFromParcel(source: Parcel): ArrivalTimeResult = ArrivalTimeResult(source)
            override fun newArray(size: Int): Array<ArrivalTimeResult?> = arrayOfNulls(size)
        }
    }

    /**
     * State is rebuilt from the written ordinal. The three strings use !!, which holds because
     * writeToParcel writes only non-null strings.
     */
    constructor(source: Parcel) : this(
        state = State.values()[source.readInt()],
        nextbus = source.readParcelable(UpcomingBus::class.java.classLoader),
        subsequentbus = source.readParcelable(UpcomingBus::class.java.classLoader),
        thirdbus = source.readParcelable(UpcomingBus::class.java.classLoader),
        serviceNo = source.readString()!!,
        stopId = source.readString()!!,
        operator = source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        this.writeInt(state.ordinal)
        this.writeParcelable(nextbus, 0)
        this.writeParcelable(subsequentbus, 0)
        this.writeParcelable(thirdbus, 0)
        this.writeString(serviceNo)
        this.writeString(stopId)
        this.writeString(operator)
    }
}
