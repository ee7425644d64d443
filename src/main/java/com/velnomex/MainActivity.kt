/*
 * Hosts the app: a splash screen, then the main shell with update dialogs layered on top, each
 * shown only while its Compose state field is non-null or true. An update check fills
 * availableUpdateState. Accepting it starts a coroutine download whose progress callbacks drive
 * the progress dialog. The returned APK goes to triggerApkInstall, which installs it at once if
 * the app may install packages. Otherwise the file is kept in pendingApkToInstall and a permission
 * dialog is shown, and onResume finishes the install once the user comes back from Settings with
 * the permission granted.
 */
package com.velnomex

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.velnomex.update.ApkDownloader
import com.velnomex.update.ApkInstaller
import com.velnomex.update.AppUpdateInfo
import com.velnomex.update.AppUpdateManager
import com.velnomex.update.DownloadProgressDialog
import com.velnomex.update.DownloadState
import com.velnomex.update.MessageNoticeDialog
import com.velnomex.update.UnknownSourcesPermissionDialog
import com.velnomex.update.UpdateAvailableDialog
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, so every dialog callback and lifecycle method sees
     * them initialised; reading them earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var updateManager: AppUpdateManager
    private lateinit var apkDownloader: ApkDownloader
    private lateinit var apkInstaller: ApkInstaller

    // Update Compose UI States
    private var availableUpdateState: AppUpdateInfo? by mutableStateOf(null)
    /**
     * Non-null keeps the progress dialog on screen; setting it back to null closes the dialog.
     */
    private var downloadProgressState: DownloadState.Downloading? by mutableStateOf(null)
    private var showPermissionDialogState by mutableStateOf(false)
    /**
     * Only one notice exists at a time, so a new message replaces any notice not yet dismissed.
     */
    private var messageNoticeState: Pair<String, String>? by mutableStateOf(null) // title, message
    
    /**
     * A plain field, not Compose state, because no UI reads it; it is set when install permission
     * is missing and cleared by onResume or by dismissing the permission dialog.
     */
    private var pendingApkToInstall: File? = null
    /**
     * Kept so that a new download or a cancel can stop the previous coroutine.
     */
    private var downloadJob: Job? = null

    companion object {
        private const val TAG = "VANACAM_UPDATER"
        /**
         * Lives in the companion object, so it survives activity recreation within the same
         * process; a rotation does not trigger a second automatic check.
         */
        private var hasCheckedUpdateThisSession = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        updateManager = AppUpdateManager(this)
        apkDownloader = ApkDownloader(this)
        apkInstaller = ApkInstaller(this)

        setContent {
            // This uses remember rather than rememberSaveable, so the splash shows again after the
            // activity is recreated, while the companion flag still blocks a repeat check.
            var showSplash by remember { mutableStateOf(true) }

            if (showSplash) {
                VanacamSplashScreen {
                    showSplash = false
                    // Perform background silent update check only once per session
                    if (!hasCheckedUpdateThisSession) {
                        hasCheckedUpdateThisSession = true
                        // The automatic check passes isManual = false, so "already up to date" and
                        // network failures stay silent; only an available update produces a
                        // dialog.
                        performCheckUpdate(isManual = false)
                    }
                }
            } else {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Core application shell
                    VanacamApp(onCheckUpdate = { performCheckUpdate(isManual = true) })

                    // Global overlay components

                    // Update Available Dialog
                    availableUpdateState?.let { info ->
                        UpdateAvailableDialog(
                            currentVersionName = updateManager.getCurrentVersionName(),
                            updateInfo = info,
                            onUpdateNow = {
                                val url = info.downloadUrl
                                availableUpdateState = null
                                startApkDownload(url)
                            },
                            onLater = {
                                availableUpdateState = null
                            }
                        )
                    }

                    // Download Progress Dialog
                    downloadProgressState?.let { progress ->
                        DownloadProgressDialog(
                            progressState = progress,
                            onCancel = {
                                cancelDownload()
                            }
                        )
                    }

                    // Permit REQUEST_INSTALL_PACKAGES Dialog
                    if (showPermissionDialogState) {
                        // Allow only opens the system settings screen; the install itself resumes
                        // in onResume. Dismiss drops the pending APK, so a later resume installs
                        // nothing.
                        UnknownSourcesPermissionDialog(
                            onAllow = {
                                showPermissionDialogState = false
                                apkInstaller.openUnknownAppSourcesSettings()
                            },
                            onDismiss = {
                                showPermissionDialogState = false
                                pendingApkToInstall = null
                            }
                        )
                    }

                    // Generic Message Dialog
                    messageNoticeState?.let { (title, message) ->
                        MessageNoticeDialog(
                            title = title,
                            message = message,
                            onDismiss = {
                                messageNoticeState = null
                            }
                        )
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // User may have returned from Settings after granting REQUEST_INSTALL_PACKAGES
        pendingApkToInstall?.let { pendingFile ->
            if (apkInstaller.canInstallPackages()) {
                pendingApkToInstall = null
                // The field is cleared before installing so a later onResume cannot start the same
                // install twice.
                proceedInstallation(pendingFile)
            }
        }
    }

    /**
     * A successful result with a null value means no update is available; the user is told so, as
     * on failure, only for a manual check.
     */
    private fun performCheckUpdate(isManual: Boolean) {
        lifecycleScope.launch {
            Log.d(TAG, "Starting update check (isManual=$isManual)")
            updateManager.checkForUpdate().onSuccess { updateInfo ->
                if (updateInfo != null) {
                    availableUpdateState = updateInfo
                } else if (isManual) {
                    messageNoticeState = Pair("VANACAM", "VANACAM sudah menggunakan versi terbaru.")
                }
            }.onFailure { error ->
                Log.e(TAG, "Update check failed: ${error.message}")
                if (isManual) {
                    messageNoticeState = Pair("Koneksi Gagal", "Gagal memeriksa pembaruan. Pastikan koneksi internet stabil.")
                }
            }
        }
    }

    private fun startApkDownload(url: String) {
        // Cancelling any running download first keeps two jobs from writing progress state at the
        // same time.
        downloadJob?.cancel()
        downloadJob = lifecycleScope.launch {
            // Shows the progress dialog with zero values right away, before the downloader reports
            // its first state.
            downloadProgressState = DownloadState.Downloading(0, 0, 0)
            
            // The callback mirrors each state into the UI: Downloading updates the dialog,
            // Completed closes it, and Error closes it and shows the error text as a notice.
            val downloadedFile = apkDownloader.downloadApk(url) { state ->
                when (state) {
                    is DownloadState.Downloading -> {
                        downloadProgressState = state
                    }
                    is DownloadState.Completed -> {
                        downloadProgressState = null
                    }
                    is DownloadState.Error -> {
                        downloadProgressState = null
                        messageNoticeState = Pair("Download Gagal", state.message)
                    }
                }
            }

            // Clears progress again after downloadApk returns, so the dialog closes even if no
            // Completed or Error state was reported; a null file means nothing is installed.
            downloadProgressState = null
            downloadedFile?.let { file ->
                triggerApkInstall(file)
            }
        }
    }

    /**
     * Stops both the coroutine and the downloader, then hides the dialog immediately without
     * waiting for any callback.
     */
    private fun cancelDownload() {
        downloadJob?.cancel()
        apkDownloader.cancelDownload()
        downloadProgressState = null
    }

    /**
     * Without install permission the file is parked and the permission dialog is raised; the flow
     * continues in onResume.
     */
    private fun triggerApkInstall(apkFile: File) {
        // Verify the Android install permission
        if (!apkInstaller.canInstallPackages()) {
            pendingApkToInstall = apkFile
            showPermissionDialogState = true
            return
        }

        // The permission is active: validate and install
        proceedInstallation(apkFile)
    }

    private fun proceedInstallation(apkFile: File) {
        // A null result means the APK was handed off for installation; any other value is a
        // message, shown to the user as an installation warning.
        val validationError = apkInstaller.validateAndInstallApk(apkFile)
        if (validationError != null) {
            messageNoticeState = Pair("Peringatan Instalasi", validationError)
        }
    }
}
