/*
 * Holds one download's state: progress in bytes, the finished file's path, or an error message for
 * display.
 */
package com.velnomex.update

sealed class DownloadState {
    /** progress is a percentage, or -1 when the server gives no length. */
    data class Downloading(val progress: Int, val downloadedBytes: Long, val totalBytes: Long) : DownloadState()
    data class Completed(val filePath: String) : DownloadState()
    data class Error(val message: String) : DownloadState()
}
