/*
 * Downloads an update APK over HTTP or HTTPS into the app cache, retrying up to three times, and
 * reports progress through a caller-supplied callback on the main thread. Bytes stream into a
 * ".part" file, which is renamed to the final APK name only after a complete, non-empty stream.
 * Every failure path deletes the partial file. downloadApk runs on the IO dispatcher and checks
 * coroutine cancellation between chunks. cancelDownload separately removes a leftover part file,
 * and both use the same fixed cache names, so two concurrent downloads would write to the same
 * files.
 */
package com.velnomex.update

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Keeps only the Context used to find the cache directory; no download state survives between
 * calls.
 */
class ApkDownloader(private val context: Context) {

    companion object {
        private const val TAG = "VANACAM_UPDATER"
        private const val PART_FILE_NAME = "VANACAM_UPDATE.apk.part"
        private const val FINAL_FILE_NAME = "VANACAM_UPDATE.apk"
        /**
         * Both timeouts are in milliseconds, as HttpURLConnection expects.
         */
        private const val CONNECT_TIMEOUT = 15000
        private const val READ_TIMEOUT = 30000
    }

    suspend fun downloadApk(
        downloadUrl: String,
        onProgress: (DownloadState) -> Unit
    ): File? = withContext(Dispatchers.IO) {
        val cacheDir = context.cacheDir
        val partFile = File(cacheDir, PART_FILE_NAME)
        val finalFile = File(cacheDir, FINAL_FILE_NAME)

        // Clean previous broken/half downloads
        if (partFile.exists()) partFile.delete()
        // Deleting the final file too means an APK left from an earlier run is never returned.
        if (finalFile.exists()) finalFile.delete()

        // These are declared outside the loop so the catch and finally blocks can close whatever
        // the current attempt opened.
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var outputStream: FileOutputStream? = null

        val maxRetries = 3
        var currentAttempt = 0
        var downloadSuccessful = false

        // The loop ends after three attempts, on success, or on coroutine cancellation. A
        // cancelled loop falls through to return null without sending an Error state.
        while (currentAttempt < maxRetries && !downloadSuccessful && isActive) {
            currentAttempt++
            try {
                Log.d(TAG, "Download started (Attempt $currentAttempt of $maxRetries): $downloadUrl")

                val url = URL(downloadUrl)
                // Both branches yield an HttpURLConnection; the https branch casts to the subclass
                // that openConnection returns for that scheme.
                connection = if (downloadUrl.lowercase().startsWith("https://")) {
                    url.openConnection() as HttpsURLConnection
                } else {
                    url.openConnection() as HttpURLConnection
                }

                connection.apply {
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout = READ_TIMEOUT
                    instanceFollowRedirects = true
                    connect()
                }

                val responseCode = connection.responseCode
                // Any non-2xx status is thrown as a failed attempt and goes through the catch
                // block's retry logic.
                if (responseCode !in 200..299) {
                    throw IllegalStateException("Server returned HTTP response code: $responseCode")
                }

                // contentLength is -1 when the server sends no length, which selects the
                // unknown-progress branch below.
                val fileLength = connection.contentLength.toLong()
                inputStream = connection.inputStream
                outputStream = FileOutputStream(partFile)

                val buffer = ByteArray(8192)
                var downloadedBytes = 0L
                var lastProgressPercent = 0

                var bytesRead: Int
                // read returns -1 at end of stream, and the also block stores the count before the
                // comparison.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    // Cancellation is checked once per 8 KB chunk. On cancel the part file is
                    // deleted and no callback fires.
                    if (!isActive) {
                        Log.d(TAG, "Download canceled by user")
                        safeClean(inputStream, outputStream, connection, partFile)
                        return@withContext null
                    }

                    outputStream.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead

                    // Update percentage progress; -1 when the length is unknown
                    val progressPercent = if (fileLength > 0) {
                        ((downloadedBytes * 100) / fileLength).toInt().coerceIn(0, 100)
                    } else {
                        -1
                    }

                    // With fileLength 1,000,000, one percent is 10,000 bytes, so a callback fires
                    // roughly every second 8192-byte chunk. With unknown length, the first chunk
                    // gives -1, which differs from the initial 0, so exactly one Downloading
                    // update is sent.
                    if (progressPercent != lastProgressPercent) {
                        lastProgressPercent = progressPercent
                        // Report progress on the main thread
                        withContext(Dispatchers.Main) {
                            onProgress(DownloadState.Downloading(progressPercent, downloadedBytes, fileLength))
                        }
                    }
                }

                outputStream.flush()
                Log.d(TAG, "Download stream finished. Bytes: $downloadedBytes")
                // This is set only when the stream ends without an exception, which makes the loop
                // condition exit.
                downloadSuccessful = true

            } catch (e: Exception) {
                Log.e(TAG, "Download attempt $currentAttempt failed: ${e.message}", e)
                // The part file is deleted, so the next attempt rewrites it from the start rather
                // than resuming.
                safeClean(inputStream, outputStream, connection, partFile)

                // Attempts are spaced two seconds apart. After the third failure, or once
                // cancelled, an Error state is sent and null is returned.
                if (currentAttempt < maxRetries && isActive) {
                    delay(2000L)
                } else {
                    withContext(Dispatchers.Main) {
                        onProgress(DownloadState.Error("Gagal mengunduh update. Periksa koneksi internet Anda."))
                    }
                    return@withContext null
                }
            } finally {
                // These repeat the closes done by safeClean; closing an already closed stream has
                // no effect.
                try { inputStream?.close() } catch (ignored: Exception) {}
                try { outputStream?.close() } catch (ignored: Exception) {}
                try { connection?.disconnect() } catch (ignored: Exception) {}
            }
        }

        // A zero-byte body fails this check and returns null without any callback.
        if (downloadSuccessful && partFile.exists() && partFile.length() > 0) {
            // Rename .part to .apk once the download has finished
            val success = partFile.renameTo(finalFile)
            if (success) {
                Log.d(TAG, "Download completed and verified: ${finalFile.absolutePath}")
                withContext(Dispatchers.Main) {
                    onProgress(DownloadState.Completed(finalFile.absolutePath))
                }
                return@withContext finalFile
            } else {
                Log.e(TAG, "Failed to rename .part file to .apk")
                partFile.delete()
                withContext(Dispatchers.Main) {
                    onProgress(DownloadState.Error("Gagal memproses file APK yang diunduh."))
                }
                return@withContext null
            }
        }

        return@withContext null
    }

    /**
     * This only deletes the part file and does not stop downloadApk. Callers must cancel its
     * coroutine Job, which the isActive checks observe.
     */
    fun cancelDownload() {
        try {
            val partFile = File(context.cacheDir, PART_FILE_NAME)
            if (partFile.exists()) partFile.delete()
            Log.d(TAG, "Cleaned up temporary download files on cancel")
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning part file: ${e.message}")
        }
    }

    /**
     * Each step has its own try, so one failing close does not skip the remaining closes or the
     * file deletion.
     */
    private fun safeClean(
        inputStream: InputStream?,
        outputStream: FileOutputStream?,
        connection: HttpURLConnection?,
        partFile: File?
    ) {
        try { inputStream?.close() } catch (ignored: Exception) {}
        try { outputStream?.close() } catch (ignored: Exception) {}
        try { connection?.disconnect() } catch (ignored: Exception) {}
        try {
            if (partFile != null && partFile.exists()) {
                partFile.delete()
            }
        } catch (ignored: Exception) {}
    }
}
