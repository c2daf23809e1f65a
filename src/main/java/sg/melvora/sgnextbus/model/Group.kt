/*
 * A named, ordered list of service-and-stop pairs. Parceling splits the pairs into two parallel
 * arrays, services first and stops second, and the secondary constructor zips them back together
 * by index. Equality checks the name and treats two entry lists as equal when one contains every
 * pair of the other.
 */
package sg.melvora.sgnextbus.model

import android.os.Parcel
import android.os.Parcelable
import java.util.LinkedList

data class Group(var name: String,
                 val entries: LinkedList<Pair<Service, Stop>> = LinkedList()) : Parcelable {
    constructor(source: Parcel) : this(
            source.readString()!!) {
      val services = source.readParcelableArray(Service::class.java.classLoader)
      val stops = source.readParcelableArray(Stop::class.java.classLoader)

      // Pairs are rebuilt by index, so both arrays are expected to have the same length; extra
      // stops are ignored, and a shorter stops array throws an index exception.
      for (i in services!!.indices) {
        entries.add(Pair(services[i] as Service, stops!![i] as Stop))
      }
    }

    fun addEntry(service: Service, stop: Stop) {
        entries.add(Pair(service, stop))
    }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other?.javaClass != Group::class.java) {
            return false
        }

        other as Group

        // For example, [(A, s1)] and [(A, s1), (B, s2)] compare equal here because the second list
        // contains every pair of the first; list order is not considered.
        return name == other.name && (entries == other.entries || entries.containsAll(other.entries) || other.entries.containsAll(entries))
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + entries.hashCode()
        return result
    }

    override fun toString(): String {
        return "Group(name=$name, entries=$entries)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeParcelableArray(entries.map { it.first }.toTypedArray(), 0)
        dest.writeParcelableArray(entries.map { it.second }.toTypedArray(), 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(source: Parcel): Group = Group(source)
            override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
        }
    }
}
