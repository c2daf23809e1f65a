/*
 * A bus service record whose name Gson fills from the "svc" key. The Parcelable methods copy the
 * name, cid, isWab and direction ids, but not company, so a service rebuilt from a Parcel has a
 * null company. Equality and hashing use the array contents.
 */
package sg.melvora.sgnextbus.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.Arrays

data class Service(@SerializedName("svc") val name: String,
                   val cid: Int = 1,
                   val isWab: Boolean = false,
                   val directions: IntArray = intArrayOf(),
                   var company: Company? = null) : Parcelable {
    /**
     * isWab is stored as an int, with 1 meaning true and any other value read back as false; the
     * field order must match writeToParcel.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readInt(),
            1 == source.readInt(),
            source.createIntArray()!!
    )

    override fun describeContents() = 0

    /**
     * Equality compares name, cid, isWab and directions by content; company is not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other?.javaClass != Service::class.java) {
            return false
        }
        other as Service

        return !(name != other.name || cid != other.cid || isWab != other.isWab) && directions.contentEquals(other.directions)
    }

    /**
     * Mirrors equals: company is left out and directions are hashed by content, so services that
     * compare equal produce equal hashes.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + cid
        result = 31 * result + (if (isWab) 1 else 0)
        result = 31 * result + directions.contentHashCode()
        return result
    }

    override fun toString(): String {
        // Arrays.toString prints directions as, for example, [1, 2] rather than the array's
        // identity string.
        return "Service(name=$name, cid=$cid, isWab=$isWab, directions=${Arrays.toString(directions)}, company=$company)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeInt(cid)
        writeInt(if (isWab) 1 else 0)
        writeIntArray(directions)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Service> = object : Parcelable.Creator<Service> {
            override fun createFromParcel(source: Parcel): Service = Service(source)
            override fun newArray(size: Int): Array<Service?> = arrayOfNulls(size)
        }
    }
}
