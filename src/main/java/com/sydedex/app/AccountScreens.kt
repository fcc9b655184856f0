/*
 * Builds the Compose account settings tabs and the onboarding form, together with the microphone
 * recorder and suspend helpers they call. AccountSettings keeps its tab, form, recording and
 * status values in remembered state and passes setter lambdas into the top-level suspend
 * functions, which change the screen only through those callbacks. Greeting audio reaches
 * greetingBytes in one of two ways: from GreetingRecorder through stopGreetingRecorder, or from a
 * picked file through importGreetingFile. saveGreeting then uploads whichever bytes are held.
 * Password, greeting and onboarding requests go through ServiceApi inside coroutines that clear a
 * loading flag when they end. NotificationAccess lists access items and checks them again on each
 * resume.
 */
package com.sydedex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Renders the settings tabs for one product and profile, and only Dialer gets the Voicemail tab.
 * With a null profile the tabs still show, but the Account tab draws nothing outside the Otp
 * product and every busy action fails with the login message. refreshed receives the profile
 * fetched after a successful password change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSettings(
    product: Product,
    api: ServiceApi,
    profile: JSONObject?,
    updates: AppUpdates,
    refreshed: (JSONObject) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The starting tab is picked once because remember has no key, so a later profile without
    // mustChangePassword does not move the user off the Password tab.
    var tab by remember { mutableStateOf(if (profile?.optBoolean("mustChangePassword") == true) "Password" else "Account") }
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var terms by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Null means the status has not arrived yet, and the Voicemail tab shows the loading text for
    // it.
    var hasGreeting by remember { mutableStateOf<Boolean?>(null) }
    var recording by remember { mutableStateOf(false) }
    var recordedSeconds by remember { mutableIntStateOf(0) }
    // Holds WAV bytes, recorded or imported, that wait for saveGreeting; while non-null the save
    // button shows and the update hold stays on.
    var greetingBytes by remember { mutableStateOf<ByteArray?>(null) }
    // Kept in a MutableState so stopGreetingRecorder and releaseRecorder can read and clear the
    // same reference that startRecording fills.
    val recorder = remember { mutableStateOf<GreetingRecorder?>(null) }

    // recorder.value is assigned only after start returns, so a start that throws leaves the old
    // value, the timer and any held bytes untouched and only sets the error text.
    fun startRecording() {
        try {
            recorder.value = GreetingRecorder().also { it.start() }
            recordedSeconds = 0
            recording = true
            greetingBytes = null
            error = ""
        } catch (exception: Exception) {
            error = exception.message ?: "Microphone unavailable"
        }
    }

    fun finishRecording() {
        // Clearing recording first cancels the timer effect before the stop work begins; the
        // recorder reference is dropped only after its bytes are stored, unless a new recording
        // has replaced it by then.
        recording = false
        // Wrapping the current reference in its own state pins the recorder to stop, even if
        // startRecording stores a new one before the IO work runs; with no recorder the result is
        // null bytes.
        val stopping = mutableStateOf(recorder.value)
        scope.launch {
            // stop joins the reader thread and builds the WAV array, so it runs on the IO
            // dispatcher rather than the main thread.
            greetingBytes = withContext(Dispatchers.IO) { stopGreetingRecorder(stopping) }
            if (recorder.value === stopping.value) recorder.value = null
        }
    }

    // A grant starts recording at once, so the user does not tap the button a second time after
    // the system dialog.
    val microphonePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) startRecording() else error = "Microphone permission is needed to record a greeting."
    }
    // A cancelled picker gives a null uri and changes nothing; an import toggles loading, which
    // disables the buttons and makes busy return early.
    val audioFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            importGreetingFile(context, uri, { loading = it }, { greetingBytes = it }, { message = it }, { error = it })
        }
    }

    // Runs one action at a time: a call while loading is ignored. The profile check and any
    // exception from work end up as the error text, and finally clears loading on success and
    // failure alike.
    fun busy(work: suspend () -> Unit) {
        if (loading) return
        loading = true
        error = ""; message = ""
        scope.launch {
            try { check(profile != null) { "Log in to change your account." }; work() }
            catch (exception: Exception) { error = exception.message ?: "Please retry." }
            finally { loading = false }
        }
    }

    // Leaving the screen releases the microphone without building a WAV file and clears the
    // reference.
    DisposableEffect(Unit) {
        onDispose { releaseRecorder(recorder) }
    }

    // Recording stops on its own after 60 seconds
    LaunchedEffect(recording) {
        // startRecording resets the counter to 0 before recording turns true, so the loop runs 60
        // one-second delays. A manual stop sets recording false, which cancels this effect during
        // its delay, so finishRecording is not reached twice.
        if (recording) {
            while (recordedSeconds < 60) {
                delay(1_000)
                recordedSeconds++
            }
            finishRecording()
        }
    }

    // A failed status load leaves hasGreeting null, so the tab keeps showing "Loading greeting..."
    // next to the error.
    LaunchedEffect(product, profile, tab) {
        // The effect restarts on every product, profile or tab change, so each switch to Voicemail
        // fetches the status again. getBoolean throws when the field is missing, which takes the
        // same error path.
        if (tab == "Voicemail" && product == Product.Dialer && profile != null) {
            try {
                hasGreeting = api.request(product, "/voicemail/greeting/status")
                    .getBoolean("hasCustomGreeting")
            } catch (exception: Exception) {
                error = exception.message ?: "Unable to load greeting"
            }
        }
    }
    // The hold condition is true while an action runs, a recording is in progress, greeting bytes
    // are unsaved or any password field holds text.
    HoldUpdateWhile("settings", loading || recording || greetingBytes != null ||
        current.isNotEmpty() || password.isNotEmpty() || confirm.isNotEmpty())

    val tabs = if (product == Product.Dialer)
        listOf("Account", "Password", "Updates", "Access", "Voicemail")
    else listOf("Account", "Password", "Updates", "Access")
    // indexOf gives -1 for a tab that is not in the list, for example Voicemail after the product
    // stops being Dialer, and coerceAtLeast turns that into 0, the first tab.
    ScrollableTabRow(
        selectedTabIndex = tabs.indexOf(tab).coerceAtLeast(0),
        containerColor = MaterialTheme.colorScheme.background,
        edgePadding = 0.dp,
    ) {
        tabs.forEach {
            Tab(
                selected = tab == it,
                onClick = {
                    if (!loading && !recording) {
                        tab = it; error = ""; message = ""
                    }
                },
                text = { Text(it) },
            )
        }
    }

    when (tab) {
        "Account" -> if (product == Product.Otp) {
            OtpAccountCard(profile)
        } else if (profile != null) {
            // optString falls back to the email when the profile has no name key.
            PersonAvatar(profile.optString("name", profile.optString("email")))
            Text(profile.optString("name"), style = MaterialTheme.typography.titleLarge)
            Text(profile.optString("email"))
            if (product == Product.Dialer) {
                listOf("phoneNumber" to "Business number", "company" to "Company",
                    "country" to "Country").forEach { (key, label) ->
                    val value = profile.optString(key)
                    // optString turns a JSON null into the text null, so that text is treated like
                    // a blank value and the row is hidden.
                    if (value.isNotBlank() && value != "null") {
                        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(value)
                    }
                }
            }
        }
        "Voicemail" -> {
            Text("Voicemail greeting", style = MaterialTheme.typography.titleMedium)
            Text(when (hasGreeting) {
                true -> "Custom greeting active"
                false -> "Default greeting in use"
                null -> "Loading greeting..."
            }, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (recording) {
                Text(
                    "Recording · ${recordedSeconds}s / 60s",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // One button both starts and stops: while recording it stops. Otherwise it starts
                // at once when RECORD_AUDIO is already granted, or asks for it, and the launcher
                // starts recording on a grant. It stays enabled during recording so the stop tap
                // still works.
                Button(onClick = {
                    if (recording) finishRecording()
                    else if (ContextCompat.checkSelfPermission(
                            context, Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                    ) startRecording()
                    else microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading) {
                    Icon(
                        if (recording) Icons.Outlined.Stop else Icons.Outlined.Mic,
                        contentDescription = null,
                    )
                    Text(if (recording) "Stop" else "Record greeting")
                }
                // The picker filters on the audio/wav type; importGreetingFile still checks the
                // header itself.
                OutlinedButton(
                    onClick = { audioFilePicker.launch("audio/wav") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading && !recording,
                ) { Text("WAV") }
            }
            if (greetingBytes != null) {
                Text("Greeting ready to save")
                // saveGreeting clears the bytes and marks the greeting active only after the
                // upload returns. If the upload throws, busy shows the error and the bytes stay
                // for another try.
                Button(onClick = { busy { saveGreeting(api, product, greetingBytes, { greetingBytes = it }, { hasGreeting = it }) { message = it } } }, enabled = !loading && !recording) { Text("") }
            }
            if (hasGreeting == true) {
                // removeGreeting checks the flag again before it sends the DELETE request.
                TextButton(onClick = { busy { removeGreeting(api, product, hasGreeting, { hasGreeting = it }) { message = it } } }, enabled = !loading && !recording) { Text("") }
            }
        }
        "Password" -> {
            OutlinedTextField(current, { current = it }, Modifier.fillMaxWidth(), label = { Text("Current password") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), label = { Text("New password") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true)
            OutlinedTextField(confirm, { confirm = it }, Modifier.fillMaxWidth(), label = { Text("Confirm password") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // Only the Otp product needs the terms box ticked before the button enables.
            if (product == Product.Otp) Row(verticalAlignment = Alignment.Top) {
                Checkbox(terms, { terms = it }); Text("I accept the OTP Terms and Privacy Policy.", Modifier.padding(top = 12.dp))
            }
            // Enabled for Dialer without the terms box and for Otp only with it, and in both cases
            // only once a new password is typed; changePassword checks that the confirmation
            // matches.
            Button(onClick = {
                busy { changePassword(product, api, refreshed, password, confirm, current) { message = it } }
            }, enabled = !loading && (product == Product.Dialer || terms) && password.isNotEmpty()) { Text("") }
            // Opens the product host's terms page in whatever app handles the view intent.
            if (product == Product.Otp) TextButton({ context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("${product.host}/terms")),
            )}) { Text("") }
        }
        "Updates" -> UpdateControls(updates, true)
        "Access" -> NotificationAccess(product)
    }
    // Both texts show under whichever tab is open.
    if (message.isNotBlank()) Text(message, color = callGreen)
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
}

/**
 * Shows the onboarding form, prefilled from profile, and keeps the update hold on for as long as
 * it is shown. The submit button stays disabled until the policy has loaded and both boxes are
 * ticked, so a failed policy load leaves the form blocked with its error. completed receives the
 * profile returned by the server.
 */
@Composable
fun AccountOnboarding(api: ServiceApi, profile: JSONObject, completed: (JSONObject) -> Unit) {
    val policy = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // The map keys are sent to the server as they are; the phone field is prefilled from
    // onboardingPhone but sent under phone.
    val fields = remember { mutableStateMapOf(
        "legalName" to profile.optString("legalName"),
        "address" to profile.optString("address"),
        "country" to profile.optString("country"),
        "useCase" to profile.optString("useCase"),
        "company" to profile.optString("company"),
        "businessEmail" to profile.optString("businessEmail"),
        "linkedin" to profile.optString("linkedin"),
        "phone" to profile.optString("onboardingPhone"),
    ) }
    val terms = remember { mutableStateOf(false) }
    val responsibility = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    HoldUpdateWhile("onboarding", true)
    // Fetched once while the form stays composed; a failure leaves policy null.
    LaunchedEffect(Unit) {
        try { policy.value = api.request(Product.Dialer, "/users/onboarding-policy") }
        catch (exception: Exception) { error.value = exception.message ?: "Unable to load policy" }
    }
    Text("Your account details", style = MaterialTheme.typography.headlineSmall)
    Text("Complete your details to use Nuvolink. Provide accurate information about your business and intended use.")
    // Fields appear in this list's order, and only useCase and address allow up to five lines.
    listOf("legalName" to "Full legal name", "phone" to "Contact phone with country code",
        "address" to "Full address", "country" to "Country of residence",
        "useCase" to "Intended business use (100 characters minimum)",
        "company" to "Company (optional)", "businessEmail" to "Business email (optional)",
        "linkedin" to "LinkedIn (optional)").forEach { (key, label) ->
        OutlinedTextField(fields[key].orEmpty(), { fields[key] = it }, Modifier.fillMaxWidth(), label = { Text(label) }, maxLines = if (key == "useCase" || key == "address") 5 else 1)
    }
    Row(verticalAlignment = Alignment.Top) { Checkbox(terms.value, { terms.value = it })
        Text("I agree to the Terms, Privacy and Acceptable Use policies and confirm my details are accurate.", Modifier.padding(top = 12.dp)) }
    TextButton({ context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://nuvolink.example/acceptable-use/"))) }) { Text("") }
    // The acknowledgment text shows only after the policy loads, and it is empty when the field is
    // missing.
    policy.value?.let { Text(it.optString("responsibilityText"), style = MaterialTheme.typography.bodySmall) }
    Row(verticalAlignment = Alignment.Top) { Checkbox(responsibility.value, { responsibility.value = it })
        Text("I have read and accept the responsibility acknowledgment.", Modifier.padding(top = 12.dp)) }
    if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
    // loading is set before the coroutine starts, so a second tap finds the button already
    // disabled; completeOnboarding clears it in finally.
    Button(onClick = {
        loading.value = true; error.value = ""
        scope.launch { completeOnboarding(fields, api, completed, error, loading) }
    }, enabled = !loading.value && terms.value && responsibility.value && policy.value != null) {
        Text(if (loading.value) "Saving..." else "Complete onboarding")
    }
}

// 60 seconds of 16 kHz mono 16-bit audio.
private const val GREETING_LIMIT = 60 * 16_000 * 2

// Records 16 kHz mono PCM16 from the microphone; stop returns it as a WAV file.
class GreetingRecorder {
    /**
     * Shared with the reader thread, which keeps reading only while this still points at its own
     * AudioRecord; release nulls it to end the loop.
     */
    @Volatile private var record: AudioRecord? = null
    private var reader: Thread? = null
    /**
     * Written only by the reader thread and read by stop after release has joined that thread; it
     * never grows past GREETING_LIMIT, 60 × 16,000 × 2 = 1,920,000 bytes.
     */
    private val pcm = ByteArrayOutputStream()

    /**
     * Throws IllegalStateException from check or error when no buffer size is available or the
     * AudioRecord does not initialize, releasing it in the second case. record is assigned before
     * the thread starts, since the loop ends at once while record is not this AudioRecord.
     */
    fun start() {
        // getMinBufferSize returns a negative error value when the format is not supported, which
        // check turns into the microphone error.
        val size = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(size > 0) { "Microphone unavailable" }
        val audio = AudioRecord(MediaRecorder.AudioSource.MIC, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2)
        if (audio.state != AudioRecord.STATE_INITIALIZED) { audio.release(); error("Microphone unavailable") }
        audio.startRecording()
        record = audio
        // Reads until stopped or until 60 seconds of audio are held.
        reader = Thread {
            val buffer = ByteArray(size)
            while (record === audio && pcm.size() < GREETING_LIMIT) {
                // Each read asks for at most the bytes still allowed, so the total lands exactly
                // on the limit: with 1,919,500 bytes held, the next read requests at most 500.
                val read = audio.read(buffer, 0, minOf(buffer.size, GREETING_LIMIT - pcm.size()))
                // A negative count is an AudioRecord error code; the loop ends and keeps what was
                // already read.
                if (read < 0) break
                pcm.write(buffer, 0, read)
            }
        }.also { it.start() }
    }

    /**
     * Calls release first so the reader has finished and pcm is complete, then prepends a 44-byte
     * little-endian WAV header: RIFF size 36 + data, a 16-byte PCM fmt chunk with format 1, one
     * channel, 16,000 Hz, byte rate 32,000 = 16,000 × 2, block align 2 and 16 bits, then the data
     * chunk. One second of audio gives 32,000 data bytes and a 32,044-byte file.
     */
    fun stop(): ByteArray {
        release()
        val data = pcm.toByteArray()
        return ByteBuffer.allocate(44 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data.size).put(data).array()
    }

    // Stops the microphone and keeps nothing; a second call does nothing.
    @Synchronized
    fun release() {
        // Synchronized with the null check and clear, so when the stop path and the dispose path
        // race, only one of them takes the AudioRecord.
        val audio = record ?: return
        record = null
        audio.stop()
        // The reader is joined before the native release, so read never runs on a released
        // AudioRecord.
        reader?.join()
        audio.release()
    }
}

/**
 * Returns null when no recorder is held; stop blocks while the reader thread is joined, so callers
 * run this on the IO dispatcher.
 */
fun stopGreetingRecorder(recorder: MutableState<GreetingRecorder?>): ByteArray? = recorder.value?.stop()

/**
 * Drops the recording without building a WAV file and clears the shared reference.
 */
fun releaseRecorder(recorder: MutableState<GreetingRecorder?>) {
    recorder.value?.release()
    recorder.value = null
}

/**
 * Reads the whole file on the IO dispatcher and checks only the RIFF and WAVE tags and the size
 * before passing the bytes on. Results and failures go through the callbacks rather than being
 * thrown, and loading is set back to false on every path.
 */
suspend fun importGreetingFile(
    context: Context,
    uri: Uri,
    loading: (Boolean) -> Unit,
    bytes: (ByteArray?) -> Unit,
    message: (String) -> Unit,
    error: (String) -> Unit,
) {
    loading(true)
    try {
        val data = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalStateException("Couldn't read the file")
        }
        // The size check comes first and short-circuits, so a 10-byte file fails before String
        // reads bytes 8 to 11 past its end.
        if (data.size < 12 || String(data, 0, 4) != "RIFF" || String(data, 8, 4) != "WAVE") throw IllegalArgumentException("Choose a WAV file")
        // The upload takes at most 6 MiB.
        if (data.size > 6 * 1024 * 1024) throw IllegalArgumentException("Choose a WAV file under 6 MB")
        bytes(data)
        message("Greeting ready")
    } catch (exception: Exception) {
        error(exception.message ?: "Couldn't import the file")
    } finally {
        loading(false)
    }
}

/**
 * Sends the bytes under the name audio with type audio/wav and no other fields. State changes only
 * after upload returns, and an exception leaves bytes and status as they were for busy to report.
 */
suspend fun saveGreeting(
    api: ServiceApi,
    product: Product,
    bytes: ByteArray?,
    setBytes: (ByteArray?) -> Unit,
    setHasGreeting: (Boolean?) -> Unit,
    setMessage: (String) -> Unit,
) {
    val result = api.upload(product, "/voicemail/greeting", emptyMap(), "audio", bytes, "audio/wav")
    setBytes(null)
    setHasGreeting(true)
    setMessage(result.optString("message", "Greeting saved"))
}

suspend fun removeGreeting(
    api: ServiceApi,
    product: Product,
    hasGreeting: Boolean?,
    setHasGreeting: (Boolean?) -> Unit,
    setMessage: (String) -> Unit,
) {
    // Without a known custom greeting, no request is sent and nothing changes.
    if (hasGreeting != true) return
    val result = api.request(product, "/voicemail/greeting", null, "DELETE")
    setHasGreeting(false)
    setMessage(result.optString("message", "Default greeting restored"))
}

// A wrong current password comes back as a 401 with the server's message and keeps the session.
suspend fun changePassword(
    product: Product,
    api: ServiceApi,
    refreshed: (JSONObject) -> Unit,
    password: String,
    confirm: String,
    current: String,
    setMessage: (String) -> Unit,
) {
    // The mismatch is caught before any request, and busy shows the message.
    if (password != confirm) throw IllegalArgumentException("The new passwords don't match.")
    val result = api.request(product, "/auth/change-password", JSONObject()
        .put("currentPassword", current).put("password", password).put("confirmPassword", confirm))
    // The fresh profile no longer asks for a password change.
    refreshed(api.profile(product))
    // The message comes from the change-password response, not from the profile fetch.
    setMessage(result.optString("message", "Password changed"))
}

// One row per access item, with the action accessAction picks: Allow asks once, after that only
// the system settings can change the answer.
@Composable
fun NotificationAccess(product: Product) {
    val context = LocalContext.current
    // Records per label whether Allow was tapped, so the key is the label text shown in the row.
    val requested = remember { context.getSharedPreferences("access_requests", Context.MODE_PRIVATE) }
    var checks by remember { mutableIntStateOf(0) }
    // Any result, granted or not, bumps checks so the rows check their access again.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { checks++ }
    // Access can change in the system settings while the app is away.
    LifecycleResumeEffect(Unit) { checks++; onPauseOrDispose { } }
    val sdk = Build.VERSION.SDK_INT
    // takeIf yields null when its condition fails and listOfNotNull drops it, so for example the
    // Microphone row appears only for Dialer.
    listOfNotNull(
        ("Notifications" to Manifest.permission.POST_NOTIFICATIONS).takeIf { notificationRuntimePermission(sdk) },
        ("Microphone" to Manifest.permission.RECORD_AUDIO).takeIf { product == Product.Dialer },
        ("Bluetooth headsets" to Manifest.permission.BLUETOOTH_CONNECT).takeIf { bluetoothRuntimePermission(sdk) },
        ("Full-screen call alerts" to null).takeIf { fullScreenSpecialAccess(sdk) },
    ).forEach { (label, name) ->
        // A null name is the full-screen special access, which has its own settings page.
        val granted = remember(checks, name) {
            // Keyed on checks, this recomputes after each permission result or resume and is
            // otherwise reused across recompositions.
            if (name != null) ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED
            else context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
        }
        // The package URI opens the settings page for this app rather than a general list.
        val page = Uri.parse("package:${context.packageName}")
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            when (accessAction(granted, requested.getBoolean(label, false))) {
                AccessAction.None -> Text("Allowed", color = MaterialTheme.colorScheme.onSurfaceVariant)
                AccessAction.Request -> TextButton({
                    // The flag is saved before the request, so it is set whatever the user answers
                    // in the dialog or settings page.
                    requested.edit().putBoolean(label, true).apply()
                    if (name != null) permission.launch(name)
                    else context.startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, page))
                }) { Text("Allow") }
                AccessAction.Settings -> TextButton({
                    // Runtime permissions open the app details page, while full-screen access
                    // opens its own special access page.
                    context.startActivity(Intent(if (name != null) Settings.ACTION_APPLICATION_DETAILS_SETTINGS else Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, page))
                }) { Text("Open settings") }
            }
        }
    }
}

/**
 * Validates first, so nothing is sent while a required field is blank or the use case is short.
 * completed runs only when the request returns, any failure's message goes into error, and loading
 * is cleared on every path.
 */
suspend fun completeOnboarding(
    fields: SnapshotStateMap<String, String>,
    api: ServiceApi,
    completed: (JSONObject) -> Unit,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    try {
        if (listOf("legalName", "phone", "address", "country").any { fields[it].orEmpty().isBlank() }) {
            throw IllegalArgumentException("Fill in every required field.")
        }
        // Length counts after trimming, so 99 characters padded with spaces still fail.
        if (fields["useCase"].orEmpty().trim().length < 100) {
            throw IllegalArgumentException("Describe your intended business use in at least 100 characters.")
        }
        val body = JSONObject()
        // Every key in the map is sent trimmed, including empty optional fields as empty strings.
        fields.forEach { (key, value) -> body.put(key, value.trim()) }
        // The answer is the updated profile, which has onboardingComplete set.
        completed(api.request(Product.Dialer, "/users/onboarding", body))
    } catch (exception: Exception) {
        error.value = exception.message ?: "Couldn't complete onboarding"
    } finally {
        loading.value = false
    }
}
