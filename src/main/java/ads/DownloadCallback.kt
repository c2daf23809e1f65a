package ads

/**
 * Receives the downloaded file's path and the MD5 of its content in lowercase hex.
 */
interface DownloadCallback {
    fun onDownloaded(path: String, md5Hex: String)
}
