/*
 * Wraps a single road name so it can be passed between Android components as a Parcelable; its
 * only field is written and read back as one string.
 */
package sg.melvora.sgnextbus.model

import android.os.Parcel
import android.os.Parcelable

data class Road(val name: String) : Parcelable {
    constructor(source: Parcel) : this(
            source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Road> = object : Parcelable.Creator<Road> {
            override fun createFromParcel(source: Parcel): Road = Road(source)
            override fun newArray(size: Int): Array<Road?> = arrayOfNulls(size)
        }
    }
}
