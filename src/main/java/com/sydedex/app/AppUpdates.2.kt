package com.sydedex.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.google.android.play.core.appupdate.AppUpdateOptions
import kotlinx.coroutines.launch

@Composable
fun UpdateControls(updates: AppUpdates, settings: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Whatever the installer screen returns is handled as a cancellation.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { updates.cancelled() }
    // Retries the install after the user comes back from the unknown-sources settings screen.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        try {
            // The user may have spent a while in settings, so whether an update can start is
            // checked again before retrying.
            if (!updates.canStartUpdate()) {
                updates.defer()
            } else if (!updates.install { installer.launch(it) }) {
                updates.cancelled()
            }
        } catch (e: Exception) {
            // Any failure during the retry counts as a cancelled update.
            updates.cancelled()
        }
    }
    val play = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // Only a result other than RESULT_OK from the Play flow marks the update cancelled.
        if (it.resultCode != android.app.Activity.RESULT_OK) updates.cancelled()
    }
    // Installs the downloaded package, asking for the unknown-sources permission when it is missing.
    fun install() {
        if (!updates.canStartUpdate()) {
            updates.defer()
            return
        }
        try {
            if (!updates.install { installer.launch(it) }) {
                // A false return means installing needs the unknown-sources permission, so the
                // settings screen opens and the permission launcher retries when the user comes
                // back.
                permission.launch(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                )
            }
        } catch (e: Exception) {
            updates.cancelled()
        }
    }
    fun update() {
        // A check already in flight defers the request, so two checks never overlap.
        if (!updates.canStartUpdate() || updates.checking) {
            updates.defer()
            return
        }
        updates.setPrompt(false)
        // Debug builds download and install the package themselves, while other builds hand off to
        // the Play in-app update flow.
        if (BuildConfig.DEBUG) {
            scope.launch {
                updates.check()
                // check() suspends, so availability and canStartUpdate are read again once it
                // returns.
                if (!updates.available || !updates.canStartUpdate()) return@launch
                if (!updates.hasDownload()) updates.download()
                // The download can end without a file, so hasDownload is checked again before
                // installing.
                if (updates.hasDownload() && updates.canStartUpdate()) install()
            }
        } else {
            scope.launch {
                updates.check()
                if (!updates.available || !updates.canStartUpdate()) return@launch
                updates.startPlay { info ->
                    updates.playManager().startUpdateFlowForResult(
                        info,
                        play,
                        AppUpdateOptions.newBuilder(1).build()
                    )
                }
            }
        }
    }
    if (settings) {
        Text("App updates", style = MaterialTheme.typography.titleMedium)
        Text("Installed version 0.12.3", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (updates.status.isNotBlank()) Text(updates.status)
        if (updates.available && !AppWork.idle) {
            Text(
                "Update deferred until your current task or OTP activation finishes.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (updates.downloading) {
            LinearProgressIndicator(progress = { updates.progress }, modifier = Modifier.fillMaxWidth())
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = { scope.launch { updates.check() } },
                enabled = !updates.checking && !updates.downloading
            ) { Text(if (updates.checking) "Checking..." else "Check for updates") }
            if (updates.available) {
                Button(onClick = ::update, enabled = !updates.downloading && !updates.checking && AppWork.idle) {
                    Text(if (updates.hasDownload()) "Install update" else "Update")
                }
            }
        }
    }
    // The update prompt offers no way out: back, outside taps and onDismissRequest all do nothing,
    // and it hides while AppWork is busy.
    if (!settings && updates.available && AppWork.idle && !updates.downloading && !updates.installing) {
        AlertDialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
            title = { Text("App update available") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Version ${updates.version} is required. Your account data stays in place.")
                    if (updates.failure.isNotBlank()) {
                        Text(updates.failure, color = MaterialTheme.colorScheme.error)
                    }
                    if (updates.status.isNotBlank()) Text(updates.status, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = { updates.setFailure(""); update() }, enabled = !updates.checking && !updates.downloading) {
                    Text(if (updates.failure.isBlank()) "Update now" else "Retry")
                }
            }
        )
    }
    // The download dialog has no buttons, so it stays until downloading stops or installing
    // begins.
    if (!settings && updates.downloading && !updates.installing) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Downloading update") },
            text = {
                Column(verticalArrangement = Arrangement.Top) {
                    LinearProgressIndicator(progress = { updates.progress }, modifier = Modifier.fillMaxWidth())
                    // progress is a 0..1 fraction and toInt truncates it, so 0.427 shows as 42%.
                    Text("${(updates.progress * 100).toInt()}%")
                }
            }
        )
    }
}
