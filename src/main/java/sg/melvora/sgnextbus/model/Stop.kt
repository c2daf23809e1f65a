/*
 * Bus stop model that can travel in intents as a Parcelable; the Parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package sg.melvora.sgnextbus.model

import android.os.Parcel
import android.os.Parcelable

data class Stop(val name: String,
                val id: String,
                val road: String? = null,
                val lat: Double = 0.0,
                val lon: Double = 0.0) : Parcelable {
    /**
     * name and id are asserted non-null on read, so a parcel holding null there throws; road may
     * round-trip as null.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString(),
            source.readDouble(),
            source.readDouble()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(id)
        writeString(road)
        writeDouble(lat)
        writeDouble(lon)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Stop> = object : Parcelable.Creator<Stop> {
            override fun createFromParcel(source: Parcel): Stop = Stop(source)
            override fun newArray(size: Int): Array<Stop?> = arrayOfNulls(size)
        }
    }
}
