/*
 * Parcelable record of one approaching bus, written and read field by field in one fixed order:
 * time, lat, lng, then rtags.
 */
package sg.melvora.sgnextbus.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A coming bus: minutes until it arrives, its position and its tags (such as "WAB" for
 * wheelchair-accessible).
 */
data class UpcomingBus(var time: Int = 0,
                       var lat: Double = 0.0,
                       var lng: Double = 0.0,
                       var rtags: String? = null) : Parcelable {
    /**
     * The read order must match writeToParcel; swapping lat and lng on one side would silently
     * exchange the coordinates instead of failing.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readDouble(),
            source.readDouble(),
            source.readString()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(time)
        writeDouble(lat)
        writeDouble(lng)
        // rtags is the only nullable field and comes back as null when written as null.
        writeString(rtags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UpcomingBus> = object : Parcelable.Creator<UpcomingBus> {
            override fun createFromParcel(source: Parcel): UpcomingBus = UpcomingBus(source)
            override fun newArray(size: Int): Array<UpcomingBus?> = arrayOfNulls(size)
        }
    }
}
