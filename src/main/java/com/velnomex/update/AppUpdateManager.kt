/*
 * Checks a remote JSON manifest for a newer build of the installed app, on the IO dispatcher.
 * checkForUpdate reads the manifest address from a string resource, parses the reply into
 * AppUpdateInfo and keeps it only if its versionCode is above the installed one. Every exception
 * becomes a failed Result, including a non-2xx status.
 */
package com.velnomex.update

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.velnomex.R
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AppUpdateManager(private val context: Context) {

    private fun installedPackage() = context.packageManager.getPackageInfo(context.packageName, 0)

    fun getCurrentVersionName(): String = installedPackage().versionName ?: ""

    /**
     * Success(info) when the server's versionCode is above the installed one, success(null) when
     * not; a network, HTTP or parse error is a failure.
     */
    suspend fun checkForUpdate(): Result<AppUpdateInfo?> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = URL(context.getString(R.string.update_url)).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                // The check throws with the status in its message, for example "HTTP 404", and
                // runCatching turns that into the failure.
                check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                AppUpdateInfo(json.getInt("versionCode"), json.getString("versionName"), json.getString("downloadUrl"))
                    .takeIf { it.versionCode > PackageInfoCompat.getLongVersionCode(installedPackage()) }
            } finally {
                connection.disconnect()
            }
        }
    }
}
