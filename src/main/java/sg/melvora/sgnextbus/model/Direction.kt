/*
 * Describes one route direction by its origin and destination road and stop. Gson maps the
 * snake_case JSON keys onto these fields, and the Parcelable methods let a direction cross Android
 * component boundaries.
 */
package sg.melvora.sgnextbus.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Direction(val id: Int,
                     @SerializedName("origin_road") val originRoad: String,
                     @SerializedName("origin_stop") val originStop: String,
                     @SerializedName("dest_road") val destRoad: String,
                     @SerializedName("dest_stop") val destStop: String) : Parcelable {

    /**
     * The read order must mirror writeToParcel: the id first, then the four strings in the same
     * sequence, or values land in the wrong properties.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(originRoad)
        writeString(originStop)
        writeString(destRoad)
        writeString(destStop)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Direction> = object : Parcelable.Creator<Direction> {
            override fun createFromParcel(source: Parcel): Direction = Direction(source)
            override fun newArray(size: Int): Array<Direction?> = arrayOfNulls(size)
        }
    }
}
