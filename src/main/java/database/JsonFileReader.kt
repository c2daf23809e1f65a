/*
 * Wraps Gson to parse a JSON file, either whole or one top-level member of it, returning null
 * instead of throwing when the file is missing or malformed.
 */
package database

import ads.AppLog
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.io.FileReader

object JsonFileReader {
    private val TAG = "DatabaseUtil"
    fun <T> readSection(file: File, key: String, type: Class<T>): T? {
        val gson = Gson()
        try {
            val allServices = FileReader(file).use { gson.fromJson(it, JsonObject::class.java) }
            // When the key is absent, get returns null and Gson turns that into a null result
            // rather than an error.
            return gson.fromJson(allServices.get(key), type)
        } catch (e: Exception) {
            val m = String.format("Error reading '%s' section '%s' to JSON", file.name, key)
            AppLog.debug(TAG, m + e.localizedMessage)
        }

        return null
    }

    fun <T> readFile(file: File, type: Class<T>): T? {
        val gson = Gson()
        try {
            // use closes the reader even when parsing throws.
            return FileReader(file).use { gson.fromJson(it, type) }
        } catch (e: Exception) {
            val m = String.format("Error reading '%s' to JSON", file.name)
            AppLog.debug(TAG, m + e.localizedMessage)
        }

        return null
    }
}
