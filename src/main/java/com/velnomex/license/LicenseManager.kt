package com.velnomex.license

import android.content.Context
import com.velnomex.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Activates a bought licence by its Ref ID with the licence server and remembers an accepted one. */
class LicenseManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("vanacam_license", Context.MODE_PRIVATE)

    val activeRefId: String? get() = prefs.getString("ref_id", null)

    /** Null when the server accepts the Ref ID (it is then stored); otherwise the message for the user. */
    suspend fun activate(refId: String): String? = withContext(Dispatchers.IO) {
        try {
            val connection = URL(context.getString(R.string.license_url)).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(JSONObject().put("refId", refId).toString().toByteArray()) }
                val accepted = connection.responseCode in 200..299
                val body = (if (accepted) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() }
                val answer = runCatching { JSONObject(body ?: "") }.getOrNull()
                if (accepted && answer?.optBoolean("activated") == true) {
                    prefs.edit().putString("ref_id", refId).apply()
                    null
                } else {
                    answer?.optString("message")?.takeIf { it.isNotEmpty() } ?: "Ref ID ditolak oleh server lisensi."
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            "Gagal menghubungi server lisensi. Pastikan koneksi internet stabil."
        }
    }
}
