package ads

import android.os.Handler
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads a URL to a file on a background thread, then hands the file's path and MD5 to
 * callback on the main thread. A failed download hands over an empty hash.
 */
class DownloadTask {
    @JvmField
    var callback: DownloadCallback? = null

    fun execute(url: String, path: String) {
        Thread {
            val md5 = try {
                download(url, File(path))
            } catch (e: Exception) {
                AppLog.debug(TAG, "Download of $url failed: $e")
                ""
            }
            Handler(Looper.getMainLooper()).post { callback?.onDownloaded(path, md5) }
        }.start()
    }

    private fun download(url: String, file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "DownloadTask"
    }
}
