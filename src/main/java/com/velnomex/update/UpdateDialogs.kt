/*
 * Material 3 dialogs for the update flow and for general notices. Each is a stateless composable
 * whose buttons only call the callbacks its caller passes. The caller decides which dialog shows:
 * it gives the update offer an AppUpdateInfo and the progress dialog a Downloading state, and it
 * acts on the permission and notice answers.
 */
package com.velnomex.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun UpdateAvailableDialog(
    currentVersionName: String,
    updateInfo: AppUpdateInfo,
    onUpdateNow: () -> Unit,
    onLater: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onLater,
        title = { Text("Update Tersedia") },
        text = { Text("Versi saat ini: $currentVersionName\nVersi baru: ${updateInfo.versionName}") },
        confirmButton = { TextButton(onClick = onUpdateNow) { Text("Update Sekarang") } },
        dismissButton = { TextButton(onClick = onLater) { Text("Nanti") } }
    )
}

/**
 * Divides by 1048576, one mebibyte, and keeps one decimal, so 5242880 bytes gives "5.0 MB"; the
 * default locale picks the decimal separator.
 */
private fun megabytes(bytes: Long) = "%.1f MB".format(bytes / 1048576f)

@Composable
fun DownloadProgressDialog(progressState: DownloadState.Downloading, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("Mengunduh Update") },
        text = {
            Column {
                // A negative progress means the length is unknown: the bar is indeterminate and
                // only the bytes so far are shown.
                if (progressState.progress < 0) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(megabytes(progressState.downloadedBytes))
                } else {
                    // The bar takes a fraction, so 45 percent becomes 0.45.
                    LinearProgressIndicator({ progressState.progress / 100f }, Modifier.fillMaxWidth())
                    Text("${progressState.progress}% (${megabytes(progressState.downloadedBytes)} / ${megabytes(progressState.totalBytes)})")
                }
            }
        },
        confirmButton = { TextButton(onClick = onCancel) { Text("Batal") } }
    )
}

@Composable
fun UnknownSourcesPermissionDialog(onAllow: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Izin Instalasi") },
        text = { Text("Untuk memasang update, izinkan VANACAM menginstal aplikasi dari sumber ini di Pengaturan, lalu kembali ke aplikasi.") },
        confirmButton = { TextButton(onClick = onAllow) { Text("Izinkan") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}

@Composable
fun MessageNoticeDialog(title: String, message: String, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } }
    )
}
