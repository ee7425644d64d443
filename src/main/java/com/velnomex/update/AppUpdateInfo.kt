package com.velnomex.update

/** One entry of the update server's manifest (JSON with the same field names). */
data class AppUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String
)
