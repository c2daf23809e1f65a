/*
 * Immutable company record with a name and numeric id that can be passed between Android
 * components as a Parcelable; fields are written and read back in the same order.
 */
package sg.melvora.sgnextbus.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Provides helpful information on a particular company
 */
data class Company(val name: String,
                   val id: Int) : Parcelable {
    /**
     * Reads the name, then the id, to match writeToParcel; a null name in the parcel throws at the
     * non-null assertion.
     */
    constructor(source: Parcel) : this(
    source.readString()!!,
    source.readInt()
  )

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeInt(id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Company> = object : Parcelable.Creator<Company> {
            override fun createFromParcel(source: Parcel): Company = Company(source)

            override fun newArray(size: Int): Array<Company?> = arrayOfNulls(size)
        }
    }
}
