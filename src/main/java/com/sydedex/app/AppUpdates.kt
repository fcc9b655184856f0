/*
 * Keeps the app current in one of two ways, chosen by BuildConfig.DEBUG. Release builds ask Google
 * Play for update info and start an immediate in-app update. Debug builds fetch a JSON release
 * manifest from BASE_URL and download the APK it names into the cache directory. They then check
 * its size, SHA-256, package name, version code and signing certificates before handing it to the
 * system installer through a FileProvider URI. AppUpdates holds the Compose state that
 * UpdateControls reads and drives, and calls must go check, then download (debug only), then
 * install or startPlay, because each later step reads what check stored.
 */
package com.sydedex.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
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
/** The system property `sydedex.updates.url` points the release manifest at another server (e.g. a local one). */
private val BASE_URL: String get() = System.getProperty("sydedex.updates.url", "https://downloads.example/android-app/")

/**
 * Keeps update state in Compose snapshot state so the UI recomposes on change; only prompt and
 * failure have public setters, which UpdateControls uses to clear them.
 */
class AppUpdates(private val context: Context) {
    // Set true just before a Play flow or installer intent is launched; reset by cancelled() or
    // when the launch throws.
    var installing by mutableStateOf(false)
        private set
    // True when the manifest version code is greater than 16 (debug) or Play reports an available
    // or in-progress update (release).
    var available by mutableStateOf(false)
        private set
    var prompt by mutableStateOf(false)
    // Holds Play's availableVersionCode as text in release builds and the manifest "version"
    // string in debug builds.
    var version by mutableStateOf("")
        private set
    var status by mutableStateOf("")
        private set
    // Set only by a failed download; the dialog shows it and its button clears it, switching the
    // label from Retry back to Update now.
    var failure by mutableStateOf("")
    var checking by mutableStateOf(false)
        private set
    var downloading by mutableStateOf(false)
        private set
    // Fraction of the expected bytes read so far, from 0 to 1; for example 32 MiB read of 64 MiB
    // expected gives 0.5.
    var progress by mutableFloatStateOf(0f)
        private set

    // Stores required_code and required_version for a pending update and release_cache for the
    // last manifest.
    private val prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE)
    // Version code as a string; check converts it with toInt when saving required_code.
    private var pendingUpdateCode = ""

    private val playManager = AppUpdateManagerFactory.create(context)
    private var playAppUpdateInfo: AppUpdateInfo? = null
    private var releaseManifest: JSONObject? = null
    // The next.apk that passed verification in download; cleared when a new manifest version code
    // arrives or a download fails.
    private var apkFile: java.io.File? = null

    init {
        // A newer version found by an earlier check is still pending
        if (prefs.getInt("required_code", 0) > 16) {
            available = true
            // Restores the pending version without a network call, so the required-update dialog
            // can show at start-up.
            version = prefs.getString("required_version", "new") ?: ""
            if (BuildConfig.DEBUG) {
                // Reloads the cached manifest so download can run before a fresh check; a missing
                // or unreadable cache leaves releaseManifest null through runCatching.
                releaseManifest = runCatching { JSONObject(prefs.getString("release_cache", "")!!) }.getOrNull()
            }
        }
    }

    // Every entry point in UpdateControls checks this before updating, and it is rechecked after
    // each suspension because the audio mode and AppWork.idle can change meanwhile.
    fun canStartUpdate(): Boolean {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return AppWork.idle && audio.mode !in setOf(AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION)
    }

    // Only sets the status message; it does not queue any work itself.
    fun defer() {
        status = "Update will resume after the current operation finishes."
    }

    // Returns at once while a check, download or install is running, so two flows never overlap.
    // Any exception becomes a status message and leaves available, version and prompt as they
    // were.
    suspend fun check(automatic: Boolean = false) {
        if (checking || downloading || installing) return
        checking = true
        try {
            // Debug builds update from the release manifest, other builds through Google Play
            if (!BuildConfig.DEBUG) {
                // Bridges the Play task callbacks to a suspend call; each listener resumes only
                // while the continuation is still active, so a cancelled check is not resumed
                // afterwards.
                val info = suspendCancellableCoroutine<AppUpdateInfo> { continuation ->
                    playManager.appUpdateInfo
                        .addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
                        .addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
                }
                playAppUpdateInfo = info
                // Both states count as available, so an immediate update that was started but not
                // finished is offered again.
                available = info.updateAvailability() in setOf(
                    UpdateAvailability.UPDATE_AVAILABLE,
                    UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS,
                )
                version = info.availableVersionCode().toString()
                pendingUpdateCode = version
            } else {
                // Blocking network I/O runs on the IO dispatcher; the t timestamp, useCaches =
                // false and the no-cache header all keep a cached manifest from being returned.
                val manifest = withContext(Dispatchers.IO) {
                    val connection = URL("${BASE_URL}release.json?t=${System.currentTimeMillis()}")
                        .openConnection() as HttpURLConnection
                    try {
                        connection.run {
                            connectTimeout = 15_000
                            readTimeout = 15_000
                            useCaches = false
                            // Redirects are not followed, so a 3xx response fails the HTTP_OK
                            // check below.
                            instanceFollowRedirects = false
                            setRequestProperty("Cache-Control", "no-cache")
                            // Reading responseCode sends the request; any status but 200 throws
                            // and ends up as the failed-check message.
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                throw IllegalStateException("Update server unavailable")
                            }
                            JSONObject(inputStream.bufferedReader().use { it.readText() })
                        }
                    } finally {
                        connection.disconnect()
                    }
                }
                // If the version code changed (or no manifest was held), the earlier APK is
                // deleted; for example held 17 and new 18 deletes it, while the same code keeps it
                // so update() can skip downloading again.
                if (releaseManifest?.optInt("versionCode") != manifest.getInt("versionCode")) {
                    apkFile?.delete()
                    apkFile = null
                }
                releaseManifest = manifest
                prefs.edit().putString("release_cache", manifest.toString()).apply()
                version = manifest.getString("version")
                pendingUpdateCode = manifest.getInt("versionCode").toString()
                // A version code of 16 or lower is reported as up to date.
                available = manifest.getInt("versionCode") > 16
            }
            status = if (available) "Version $version is available" else "You're up to date (0.12.3)"
            (if (available) {
                // Persists the pending update when one is available and removes it otherwise, so
                // init does not restore an outdated one.
                prefs.edit().putInt("required_code", pendingUpdateCode.toInt()).putString("required_version", version)
            } else {
                prefs.edit().remove("required_code").remove("required_version")
            }).apply()
            // Mirrors available after each successful check.
            prompt = available
        } catch (error: Exception) {
            status = if (BuildConfig.DEBUG) {
                "Couldn't check for updates. Check your connection and retry."
            } else {
                "Google Play couldn't check for updates. Install through the Play test track to test this flow."
            }
        } finally {
            checking = false
        }
    }

    fun startPlay(launch: (AppUpdateInfo) -> Unit) {
        // Needs playAppUpdateInfo from a successful release-build check and returns silently
        // without it.
        val info = playAppUpdateInfo ?: return
        if (!info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            status = "Google Play is not offering an in-app update for this installation yet."
            return
        }
        try {
            // Set before launching so the required-update dialog hides; reset if the launch
            // throws.
            installing = true
            launch(info)
        } catch (error: Exception) {
            installing = false
            status = "Google Play could not start the update. Check again and retry."
        }
    }

    // Exposes the manager so the UI can call startUpdateFlowForResult with its own launcher.
    fun playManager(): AppUpdateManager = playManager

    // Called when the installer or Play flow returns, or when an install attempt fails, so the
    // dialogs show again with a retry hint.
    fun cancelled() {
        installing = false
        status = "Update wasn't installed. You can retry here."
    }

    // Needs a manifest from check or the init cache. It streams the file to next.part while
    // hashing it, compares the byte count and SHA-256 with the manifest, copies the result to
    // next.apk, verifies the package, and only then stores it in apkFile.
    suspend fun download() {
        if (downloading) return
        val manifest = releaseManifest ?: return
        downloading = true
        progress = 0f
        status = "Downloading update..."
        try {
            apkFile = withContext(Dispatchers.IO) {
                val relativePath = manifest.getString("apk")
                // Allows only downloads/ followed by one file name of letters, digits, dot,
                // underscore or hyphen ending in .apk; "downloads/app-1.2.apk" passes,
                // "downloads/../x.apk" fails on the second slash.
                require(relativePath.matches(Regex("downloads/[A-Za-z0-9._-]+\\.apk"))) { "Invalid update address" }
                val directory = java.io.File(context.cacheDir, "updates").apply { mkdirs() }
                val temporary = java.io.File(directory, "next.part")
                val expectedBytes = manifest.getLong("bytes")
                // Accepts 1 byte up to 150 MiB (157,286,400 bytes).
                require(expectedBytes in 1..150L * 1024 * 1024) { "Invalid update size" }
                val connection = URL(BASE_URL + relativePath).openConnection() as HttpURLConnection
                val digest = MessageDigest.getInstance("SHA-256")
                try {
                    val bytes = connection.run {
                        connectTimeout = 20_000
                        readTimeout = 30_000
                        instanceFollowRedirects = false
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw IllegalStateException("Download failed")
                        }
                        var count = 0L
                        inputStream.use { input ->
                            temporary.outputStream().use { output ->
                                val buffer = ByteArray(64 * 1024)
                                while (true) {
                                    // Checks for cancellation before each 64 KiB read, so a
                                    // cancelled download stops between reads.
                                    coroutineContext.ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    count += read
                                    // Aborts as soon as the server sends more bytes than the
                                    // manifest declared.
                                    require(count <= expectedBytes)
                                    digest.update(buffer, 0, read)
                                    output.write(buffer, 0, read)
                                    progress = count.toFloat() / expectedBytes
                                }
                            }
                        }
                        count
                    }
                    // Lowercase hex digest; the comparison below ignores case, so uppercase
                    // manifest hashes also match.
                    val checksum = digest.digest().joinToString("") { "%02x".format(it) }
                    // A short download fails here because count is below expectedBytes even if the
                    // stream ended cleanly.
                    require(bytes == expectedBytes && checksum
                        .equals(manifest.getString("sha256"), ignoreCase = true)) { "Update verification failed. Retry the download." }
                    val completed = java.io.File(directory, "next.apk")
                    // Copies and then deletes rather than renaming; the finally block deletes
                    // next.part again whatever happens.
                    temporary.copyTo(completed, overwrite = true)
                    temporary.delete()
                    // Runs before the file is returned, so apkFile only ever receives a file that
                    // passed.
                    verify(completed, manifest.getInt("versionCode"))
                    completed
                } finally {
                    connection.disconnect()
                    temporary.delete()
                }
            }
            status = "Verified. Ready to install."
        } catch (error: CancellationException) {
            // Clears the status and rethrows so coroutine cancellation still propagates; apkFile
            // keeps its earlier value.
            status = ""
            throw error
        } catch (error: Exception) {
            apkFile = null
            // A null error message falls back to a generic retry text, which failure also receives
            // for the dialog.
            status = error.message ?: "Download failed. Retry."
            failure = status
        } finally {
            downloading = false
        }
    }

    // Throws IllegalStateException when the archive cannot be parsed and IllegalArgumentException
    // from require when the package name, version code or certificates differ. The version must
    // equal the manifest code and also be above 16.
    @Suppress("DEPRECATION")
    private fun verify(file: java.io.File, expectedCode: Int) {
        val flags = PackageManager.GET_SIGNATURES
        val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("Invalid APK")
        val installedInfo = context.packageManager.getPackageInfo(context.packageName, flags)

        require(packageInfo.packageName == context.packageName &&
            packageInfo.versionCode == expectedCode &&
            packageInfo.versionCode > 16) { "Wrong application or version" }

        val packageSignatures = packageInfo.signatures()
        // An empty or null digest list is rejected first, so two packages that both report no
        // signatures never count as matching.
        require(!packageSignatures.isNullOrEmpty() && packageSignatures == installedInfo.signatures()) { "Update signing certificate doesn't match" }
    }

    // Sorted SHA-256 digests of the signing certificates, or null when none were reported
    @Suppress("DEPRECATION")
    private fun PackageInfo.signatures(): List<String>? {
        // Sorting makes the list comparison independent of the order the certificates are reported
        // in.
        return this.signatures?.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }?.sorted()
    }

    // Returns false in release builds, when deferred, when no file is held, or when installing
    // from unknown sources is not allowed; exceptions from verify reach the caller.
    fun install(launch: (Intent) -> Unit): Boolean {
        if (!BuildConfig.DEBUG) return false
        if (!canStartUpdate()) {
            defer()
            return false
        }
        val file = apkFile ?: return false
        // Verifies again because the cached file may have changed since the download.
        verify(file, releaseManifest!!.getInt("versionCode"))
        if (!context.packageManager.canRequestPackageInstalls()) return false
        // The FileProvider authority is the package name followed by .updates.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        installing = true
        prompt = false
        try {
            // The read-permission flag lets the installer open the content URI.
            launch(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            )
        } catch (error: Exception) {
            installing = false
            throw error
        }
        return true
    }

    // True only when apkFile is set and still exists as a regular file.
    fun hasDownload() = apkFile?.isFile == true
}

/**
 * With settings true it draws status text, a progress bar and check and update buttons; otherwise
 * it draws a required-update dialog and a download progress dialog.
 */
@Composable
fun UpdateControls(updates: AppUpdates, settings: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Any installer result resets installing through cancelled(), so the dialog returns if the
    // user backs out.
    val installer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { updates.cancelled() }
    // Retries the install after the user comes back from the unknown-sources settings screen.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Conditions are rechecked because the user may have been away in settings for some time.
        try {
            if (!updates.canStartUpdate()) {
                updates.defer()
            } else if (!updates.install { installer.launch(it) }) {
                updates.cancelled()
            }
        } catch (e: Exception) {
            updates.cancelled()
        }
    }
    val play = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // A non-OK result resets state; RESULT_OK leaves installing true.
        if (it.resultCode != android.app.Activity.RESULT_OK) updates.cancelled()
    }
    // Installs the downloaded package, asking for the unknown-sources permission when it is missing.
    fun install() {
        if (!updates.canStartUpdate()) {
            updates.defer()
            return
        }
        try {
            // A false result opens the unknown-sources settings for this package, and the
            // permission launcher retries when the user returns.
            if (!updates.install { installer.launch(it) }) {
                permission.launch(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
                )
            }
        } catch (e: Exception) {
            updates.cancelled()
        }
    }
    // Always runs check first so the newest version is used. Debug builds download only when no
    // file is held and then install; release builds start the immediate Play flow.
    fun update() {
        if (!updates.canStartUpdate() || updates.checking) {
            updates.defer()
            return
        }
        updates.prompt = false
        if (BuildConfig.DEBUG) {
            scope.launch {
                updates.check()
                // Rechecked after check suspends, since the call state or AppWork.idle may have
                // changed.
                if (!updates.available || !updates.canStartUpdate()) return@launch
                if (!updates.hasDownload()) updates.download()
                // hasDownload is checked again because the download may have failed.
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
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                    )
                }
            }
        }
    }
    if (settings) {
        Text("App updates", style = MaterialTheme.typography.titleMedium)
        Text("Installed version 0.12.3", color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (updates.status.isNotBlank()) Text(updates.status)
        // Explains why the update button is disabled while an update is pending but AppWork.idle
        // is false.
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
                // The label becomes Install update when a verified file is already held, and that
                // path skips the download.
                Button(onClick = ::update, enabled = !updates.downloading && !updates.checking && AppWork.idle) {
                    Text(if (updates.hasDownload()) "Install update" else "Update")
                }
            }
        }
    }
    // Back and outside taps do not dismiss it and onDismissRequest is empty, so it stays until the
    // state changes or the update starts.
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
                TextButton(onClick = { updates.failure = ""; update() }, enabled = !updates.checking && !updates.downloading) {
                    Text(if (updates.failure.isBlank()) "Update now" else "Retry")
                }
            }
        )
    }
    // Has no buttons and cannot be dismissed; the percentage truncates, so progress 0.437 shows
    // 43%.
    if (!settings && updates.downloading && !updates.installing) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("Downloading update") },
            text = {
                Column(verticalArrangement = Arrangement.Top) {
                    LinearProgressIndicator(progress = { updates.progress }, modifier = Modifier.fillMaxWidth())
                    Text("${(updates.progress * 100).toInt()}%")
                }
            }
        )
    }
}
