/*
 * Keeps the user's groups as one JSON array in db.json under the app's files directory, rereading
 * the whole file on every query and rewriting it whole on every change. Each change (add, remove,
 * set) loads the current array through JsonFileReader, edits it and hands the result to
 * saveGroups. Construction seeds the file with "Home" and "Office" groups when it does not exist
 * yet. The companion keeps one shared instance, created on the first get call.
 */
package database

import android.content.Context
import android.os.Build
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.stream.JsonWriter
import ads.AppLog
import sg.melvora.sgnextbus.model.Group
import java.io.File
import java.io.FileWriter

class GroupDatabase(context: Context?) {
    private var dbFile: File = File(context!!.filesDir, "db.json")

    fun addGroup(group: Group) {
        val currentGroups = loadGroups()
        // A failed or missing read is treated as an empty array, so the saved file then holds only
        // the new group.
        saveGroups((currentGroups ?: arrayOf()) + group)
    }

    fun saveGroups(groups: Array<Group>) {
        val gson = Gson()
        try {
            val classType = Array<Group>::class.java
            val writer = JsonWriter(FileWriter(dbFile))
            gson.toJson(groups, classType, writer)
            writer.flush()
            writer.close()
            // groupCount rereads the file just written, so the Crashlytics key reflects what was
            // actually saved.
            FirebaseCrashlytics.getInstance().setCustomKey("group_count", groupCount)
        } catch (e: Exception) {
            // Write and serialization errors are only logged, so callers get no signal that the
            // save failed.
            AppLog.debug(TAG, e.localizedMessage)
        }
    }

    val groupCount: Int
        get() {
            val groups = loadGroups()
            return groups?.size ?: 0
        }

    val groupNames: Array<String>?
        get() {
            return loadGroups()?.map { it.name }?.toTypedArray()
        }

    fun loadGroups(): Array<Group>? {
        return JsonFileReader.readFile(dbFile, Array<Group>::class.java)
    }

    fun removeGroup(group: Group) {
        val groups = loadGroups() ?: return
        val updatedGroups = groups.toMutableList()
        // removeIf needs API 24 (N); older devices fall back to remove, which drops only the first
        // equal group, while removeIf drops every match.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updatedGroups.removeIf { isSameGroup(group, it) }
        } else {
            updatedGroups.remove(group)
        }
        saveGroups(updatedGroups.toTypedArray())
    }

    private fun isSameGroup(group1: Group, group2: Group): Boolean {
        return group2 == group1
    }

    /**
     * If the file cannot be read nothing changes; an index outside the loaded array throws
     * ArrayIndexOutOfBoundsException.
     */
    operator fun set(group: Group, index: Int) {
        val groups = loadGroups()
        if (groups != null) {
            groups[index] = group
            saveGroups(groups)
        }
    }

    companion object {
        private var instance: GroupDatabase? = null
        private const val TAG = "GroupDatabase"

        /**
         * Only the context of the first call is used; later contexts are ignored.
         */
        fun get(context: Context?): GroupDatabase {
            if (instance == null) {
                instance = GroupDatabase(context)
            }
            return instance!!
        }
    }

    init {
        if (!dbFile.exists()) {
            saveGroups(arrayOf(Group("Home"), Group("Office")))
        } else {
            loadGroups()
        }
        AppLog.debug(TAG, "GroupDatabase.init() called. dbFile should be initialized")
    }
}
